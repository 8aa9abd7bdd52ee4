/*
 * Settings sub-tab for antilag and knock control. It builds an ALSKnockRecordModel from its record
 * set, casts that model back when it creates the ALSKnockRecordView, and supplies the title,
 * tooltip and help id. Its static canDisplay defers to the model's check for both records.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

/**
 * The tab that includes the antilag, launch controls
 */
public class ALSKnockTab extends SettingsSubTab {
  public ALSKnockTab(RecordSet recordSet, SettingsTab settingsTab) {
    super(recordSet, settingsTab);
  }

  public static boolean canDisplay(Map recordById) {
    return ALSKnockRecordModel.canDisplay(recordById);
  }

  protected RecordModel createLocalModel() {
    return new ALSKnockRecordModel(getRecordSet());
  }

  protected AbstractView createView(RecordModel localModel) {
    // The cast assumes the model passed in came from createLocalModel; any other RecordModel type
    // throws ClassCastException.
    ALSKnockRecordModel recordModel = (ALSKnockRecordModel) localModel;
    return new ALSKnockRecordView(recordModel);
  }

  protected String getTabTitle() {
    return "ALS/Knck";
  }

  protected String getTipText() {
    return "Shows antilag and knock sensor controls";
  }

  protected String getTabHelpId() {
    return "ecmlink.alsknock.tab";
  }

}
