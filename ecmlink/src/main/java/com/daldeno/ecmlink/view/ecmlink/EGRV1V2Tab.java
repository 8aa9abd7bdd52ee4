/*
 * Plugs the EGR settings into the settings tab framework. canDisplay defers to the model's record
 * check, createLocalModel builds an EGRV1V2RecordModel over the tab's record set, and createView
 * casts that model back to build the EGR view.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class EGRV1V2Tab extends SettingsSubTab {

  public EGRV1V2Tab(RecordSet recordSet, SettingsTab parentTab) {
    super(recordSet, parentTab);
  }

  public static boolean canDisplay(Map<Integer, BaseRecord> map) {
    return EGRV1V2RecordModel.canDisplay(map);
  }

  protected RecordModel createLocalModel() {
    return new EGRV1V2RecordModel(getRecordSet());
  }

  protected AbstractView createView(RecordModel model) {
    // The cast holds only while createLocalModel returns an EGRV1V2RecordModel; any other model
    // type would throw ClassCastException here.
    EGRV1V2RecordModel localModel = (EGRV1V2RecordModel)model;
    return new EGRV1V2RecordView(localModel);
  }

  protected String getTabTitle() {
    return "EGR";
  }

  protected String getTipText() {
    return "Shows EGR solenoid activation controls";
  }

  protected String getTabHelpId() {
    return "ecmlink.egr.tab";
  }
}
