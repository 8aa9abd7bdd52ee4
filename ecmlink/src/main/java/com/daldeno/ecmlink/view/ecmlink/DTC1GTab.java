/*
 * Settings sub-tab for first-generation DTCs. It owns two actions whose handlers pass foxtrot
 * Tasks to MainActions.handleMainFrameTask; each task looks up the active manager compatible with
 * the record set's device and calls clearDTCs or updateDTCRecord. Both actions start disabled and
 * are switched by setLiveView. createView hands this tab to DTC1GRecordView, which builds its
 * buttons from these actions.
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

public class DTC1GTab extends SettingsSubTab {

    AbstractAction clearDTCAction = new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent ae) {
            // clearDTCTask is declared below this field, but it is read only when the action
            // fires, by which point every field initializer has run.
            MainActions.handleMainFrameTask(clearDTCTask, true);
        }
    };

    Task clearDTCTask = new Task() {
        @Override
        public Object run() throws Exception {
            // The manager returned by the lookup is used without a null check; the task returns
            // null because the result is not needed.
            ControlUtil.findCompatibleActiveManager(
                    getRecordSet().getDeviceId()).clearDTCs();
            return null;
        }
    };

    AbstractAction updateDTCAction = new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent ae) {
            MainActions.handleMainFrameTask(updateDTCTask, true);
        }
    };

    Task updateDTCTask = new Task() {
        @Override
        public Object run() throws Exception {
            // If this call changes the persistent DTC record's DtcTable field, DTC1GRecordModel's
            // listener rebuilds the displayed code lists.
            ControlUtil.findCompatibleActiveManager(
                    getRecordSet().getDeviceId()).updateDTCRecord();
            return null;
        }
    };

    public DTC1GTab(final RecordSet recordSet, final SettingsTab parentTab) {
        super(recordSet, parentTab);
        // Names and tooltips are put on the shared actions, so every button built from them shows
        // the same text.
        clearDTCAction.putValue(AbstractAction.NAME, "Clear DTCs");
        clearDTCAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                                "Clears any pending DTCs in the ECU");
        updateDTCAction.putValue(AbstractAction.NAME, "Update DTCs");
        updateDTCAction.putValue(AbstractAction.SHORT_DESCRIPTION,
                                 "Updates the view with the latest DTC information from the ECU");
        // start in the off position
        clearDTCAction.setEnabled(false);
        updateDTCAction.setEnabled(false);
    }

    public static boolean canDisplay(final Map deviceMap) {
        return DTC1GRecordModel.canDisplay(deviceMap);
    }

    @Override
    void setLiveView(final boolean bLive) {
        // Both actions are enabled or disabled together before the base class handles the change,
        // so the DTC buttons can be used only in live view.
        clearDTCAction.setEnabled(bLive);
        updateDTCAction.setEnabled(bLive);
        super.setLiveView(bLive);
    }

    @Override
    protected RecordModel createLocalModel() {
        return new DTC1GRecordModel(getRecordSet());
    }

    @Override
    protected AbstractView createView(final RecordModel recordModel) {
        // Unchecked cast: the model has to be the DTC1GRecordModel that createLocalModel builds.
        DTC1GRecordModel rModel = (DTC1GRecordModel) recordModel;

        return new DTC1GRecordView(rModel, this);
    }

    @Override
    protected String getTabTitle() { return "DTCs"; }

    @Override
    protected String getTipText() {
        return "Shows trouble codes and readiness status";
    }
    @Override
    protected String getTabHelpId() {
        return "ecmlink.dtc.tab";
    }
}
