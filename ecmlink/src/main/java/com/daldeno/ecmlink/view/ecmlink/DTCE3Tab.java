package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.control.ecmlink.ControlUtil;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * Presentation model for a subtab in ECM settings which shows DTCs.
 */
public class DTCE3Tab extends SettingsSubTab
{
 /**
  * Constructor.
  * @param recordSet   record set we represent
  * @param parentTab   settings tab that contains us
  */
 public DTCE3Tab(RecordSet recordSet, SettingsTab parentTab)
 {
  super(recordSet, parentTab);

  // The view builds its buttons from these actions, so the name and tooltip must be set before the
  // view is created.
  clearDTCAction.putValue(AbstractAction.NAME, "Clear DTCs");
  clearDTCAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                          "Clears any pending DTCs in the ECU");

  updateDTCAction.putValue(AbstractAction.NAME, "Update DTCs");
  updateDTCAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                           "Updates the view with the latest DTC information from the ECU");
  
  // Both actions start disabled and are enabled only while the tab is live.
  clearDTCAction.setEnabled(false);
  updateDTCAction.setEnabled(false);
 }

 /**
  * Predicate as to whether a given record set supports the DTC display.
  * @param setInfo   RecordSet.Info to check
  * @return true if it does, false otherwise
  */
 public static boolean canDisplay(Map setInfo)
 {
	  return DTCE3RecordModel.canDisplay(setInfo);
 }

 // overridden
 void setLiveView(boolean liveView)
 {
  // Clearing and updating DTCs talk to the ECU, so they are allowed only in live view.
  clearDTCAction.setEnabled(liveView);
  updateDTCAction.setEnabled(liveView);
  
  super.setLiveView(liveView);
 }

// factory methods

 protected RecordModel createLocalModel()
 {

  return new DTCE3RecordModel(getRecordSet());
 }

 protected AbstractView createView(RecordModel model)
 {
  return new DTCE3RecordView((DTCE3RecordModel)model, this);
 }

 protected String getTabTitle()
 {
  return "DTCs";
 }

 protected String getTipText()
 {
  return "Shows trouble codes and readiness status";
 }

 protected String getTabHelpId()
 {
  return "ecmlink.dtc.tab";
 }

// Actions

 AbstractAction clearDTCAction = new AbstractAction()
 {
  public void actionPerformed(ActionEvent e)
  {
   // Runs the task through the main frame's task handler rather than directly on the event thread.
   MainActions.handleMainFrameTask(clearDTCTask, true);
  }
 };

 Task clearDTCTask = new Task()
 {
  public Object run() throws Exception
  {
   // Looks up the active manager for this record set's device on each run, so the current
   // connection is used.
   ControlUtil.findCompatibleActiveManager(getRecordSet().getDeviceId()).clearDTCs();

   return null;
  }
 };

 AbstractAction updateDTCAction = new AbstractAction()
 {
  public void actionPerformed(ActionEvent e)
  {
   MainActions.handleMainFrameTask(updateDTCTask, true);
  }
 };

 Task updateDTCTask = new Task()
 {
  public Object run() throws Exception
  {
   // Reads the latest DTC record from the ECU; the view shows the result through the model's
   // lists.
   ControlUtil.findCompatibleActiveManager(getRecordSet().getDeviceId()).updateDTCRecord();

   return null;
  }
 };

}
