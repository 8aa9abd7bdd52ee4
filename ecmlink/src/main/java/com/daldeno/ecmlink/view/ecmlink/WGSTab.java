/*
 * Sub-tab that pairs a WGSRecordModel built from the record set with a WGSRecordView. It keeps the
 * last view created so that view's preferences listener can be removed when the tab goes away.
 * createView and deregisterTab both lock the tab.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class WGSTab extends SettingsSubTab {

  WGSRecordView myView;

  public WGSTab(RecordSet recordSet, SettingsTab parentTab) {
    super(recordSet, parentTab);
  }

  public static boolean canDisplay(Map devCaps) {
    return WGSRecordModel.canDisplay(devCaps);
  }

  protected RecordModel createLocalModel() {
    return new WGSRecordModel(getRecordSet());
  }

  protected synchronized AbstractView createView(RecordModel model) {
    WGSRecordModel wgsRecordModel = (WGSRecordModel) model;
    myView = new WGSRecordView(wgsRecordModel, (SettingsTab) getParentTab(), this);
    return myView;
  }

  protected String getTabTitle() {
    return "Boost (WGS)";
  }

  protected String getTipText() {
    return "Shows configuration of boost control logic via the wastegate solenoid output";
  }

  protected String getTabHelpId() {
    return "ecmlink.wgs.tab";
  }

  /**
   * The view's listener is removed before the superclass deregisters; a tab whose view was never
   * created skips that step.
   */
  synchronized void deregisterTab() {
    if(myView != null) {
      myView.deregisterView();
    }
    super.deregisterTab();
  }
}
