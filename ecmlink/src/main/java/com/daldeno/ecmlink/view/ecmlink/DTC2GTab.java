/*
 * Supplies the DTC sub-tab of the settings view for 2G records, creating its DTC2GRecordModel and
 * DTC2GRecordView. It owns the "Clear All" and "Update All" actions that the view's buttons use.
 * Each action hands a foxtrot Task to MainActions.handleMainFrameTask, and the task calls the
 * active manager that matches the record set's device id. The actions start disabled and follow
 * the live flag set through setLiveView.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.control.ecmlink.ControlUtil;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.jgoodies.uif.AbstractView;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DTC2GTab extends SettingsSubTab
{
    AbstractAction clearDTCAction = new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
            // The task field is read only when the action fires, which is after construction has
            // initialized it.
            MainActions.handleMainFrameTask(clearDTCTask, true);
        }
    };
    Task clearDTCTask = new Task() {
        public Object run() throws Exception {
            // The manager is looked up by device id on each run, not cached, so it reflects
            // whatever manager is active at that moment.
            ControlUtil.findCompatibleActiveManager(getRecordSet().getDeviceId())
                    .clearDTCs();
            return null;
        }
    };
    AbstractAction updateDTCAction = new AbstractAction() {
        public void actionPerformed(final ActionEvent e) {
            MainActions.handleMainFrameTask(updateDTCTask, true);
        }
    };
    Task updateDTCTask = new Task() {
        public Object run() throws Exception {
            ControlUtil.findCompatibleActiveManager(getRecordSet().getDeviceId()).updateDTCRecord();
            return null;
        }
    };

    public DTC2GTab(final RecordSet recordSet, final SettingsTab parentTab) {
        super(recordSet, parentTab);
        clearDTCAction.putValue(Action.NAME, "Clear All");
        clearDTCAction.putValue(Action.SHORT_DESCRIPTION,
                "Clears any pending DTCs and resets the OBD II readiness states");
        updateDTCAction.putValue(Action.NAME, "Update All");
        updateDTCAction.putValue(Action.SHORT_DESCRIPTION,
                "Updates the view with the latest DTC and readiness information from the device");
        // Disabled until setLiveView(true), so the buttons stay off while no live connection is
        // flagged.
        clearDTCAction.setEnabled(false);
        updateDTCAction.setEnabled(false);
    }

    public static boolean canDisplay(final Map recordMap) {
        return DTC2GRecordModel.canDisplay(recordMap);
    }

    /**
     * Set the live flag for the view.  This flag enables and disables the
     * functions in the view that require a live connection.
     *
     * @param isLive has a live connection flag
     */
    void setLiveView(boolean isLive) {
        clearDTCAction.setEnabled(isLive);
        updateDTCAction.setEnabled(isLive);
        // The superclass call comes after the action updates, so this tab's own actions already
        // match the flag when the base handling runs.
        super.setLiveView(isLive);
    }

    protected RecordModel createLocalModel() {
        return new DTC2GRecordModel(getRecordSet());
    }

    protected AbstractView createView(RecordModel model) {
        return new DTC2GRecordView((DTC2GRecordModel) model, this);
    }

    protected String getTabTitle() { return "DTCs"; }

    protected String getTipText() {
        return "Shows trouble codes and readiness status";
    }

    protected String getTabHelpId() { return "ecmlink.dtc.tab"; }

}
