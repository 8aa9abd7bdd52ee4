/*
 * Settings sub-tab titled "Idle Air", which builds an IdleAirClampRecordModel from the tab's
 * record set and shows it through an IdleAirClampRecordView.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class IdleAirClampTab extends SettingsSubTab {
  public IdleAirClampTab(RecordSet recordSet, SettingsTab parentTab) {
    super(recordSet, parentTab);
  }

  /**
   * Whether the tab appears depends only on the model's check against the given map.
   */
  public static boolean canDisplay(Map existingTabs) {
    return IdleAirClampRecordModel.canDisplay(existingTabs);
  }

  protected RecordModel createLocalModel() {
    return new IdleAirClampRecordModel(getRecordSet());
  }

  /**
   * The model passed in must be the IdleAirClampRecordModel created by createLocalModel, or the
   * cast fails.
   */
  synchronized protected AbstractView createView(RecordModel model) {
    return new IdleAirClampRecordView((IdleAirClampRecordModel) model);
  }

  protected String getTabTitle() {
    return "Idle Air";
  }

  protected String getTipText() {
    return "Sets airflow clamp points while idle switch is active";
  }

  protected String getTabHelpId() {
    return "ecmlink.idleair.tab";
  }
}
