package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import java.util.Map;

public class DashTab extends SettingsSubTab
{
 public DashTab(RecordSet recordSet, SettingsTab parentTab)
 {
  super(recordSet, parentTab);
 }

 /**
  * Predicate as to whether a given record set supports the dash settings.
  * @param setInfo   RecordSet.Info to check
  * @return true if it does, false otherwise
  */
 public static boolean canDisplay(Map setInfo)
 {
  // The tab is offered only when one of the dash record ids is present.
  return DashRecordModel.canDisplay(setInfo);
 }

 protected RecordModel createLocalModel()
 {
  return new DashRecordModel(getRecordSet());
 }

 protected AbstractView createView(RecordModel model)
 {
  // The cast holds because createLocalModel always creates a DashRecordModel.
  DashRecordModel drm = (DashRecordModel) model;
  return new DashRecordView(drm);
 }

 protected String getTabTitle()
 {
  return "Dash";
 }

 protected String getTipText()
 {
  return "Shows various controls for things on the dash";
 }

 protected String getTabHelpId()
 {
  return "ecmlink.dash.tab";
 }

}
