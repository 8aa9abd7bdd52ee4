/*
 * Calibrates throttle position scaling from a datalog: it finds the lowest and highest logged TPS
 * voltage, converts them to raw counts and computes a new TPS scale and offset in the volatile TPS
 * record. addTPSAdjActions registers the action and stores the static uiAdapter that doTPSAdj
 * later uses to bring the RPM/TPS settings tab forward, so it must run first. The action runs
 * doTPSAdj as a foxtrot Task; doTPSAdj scans the log under the dataset's lock and hands the raw
 * range to pushTPSData.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.device.ecmlink.records.TPSV1Record;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;
import com.daldeno.ecmlink.view.ecmlink.RPMTPSRecordModel;
import com.daldeno.ecmlink.view.ecmlink.RPMTPSRecordView;
import com.daldeno.ecmlink.view.ecmlink.RPMTPSTab;
import com.daldeno.ecmlink.view.ecmlink.SettingsTab;
import com.daldeno.ecmlink.view.main.DatalogTab;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

class AdjustActionsTPS {
    static final String TPS_ADJ_REQ_NAMES = "TPSVolts";
    static ECMLinkUIAdapter uiAdapter;

    static void addTPSAdjActions(ECMLinkUIAdapter uiAdapter, DatalogTab datalogTab, List actions) {
        AdjustActionsTPS.uiAdapter = uiAdapter;
        Dataset dataset = datalogTab.getDataset();
        if (dataset != null) {
            DoTPSAdjAction action;
            DeviceConfigData configData = dataset.getMainConfigData();
            // Any kind of main config data qualifies here; the action is skipped only when the
            // dataset or its config data is null.
            if (configData != null) {
                action = new DoTPSAdjAction(datalogTab);
                ECMLinkResources.configureAction(action, "ecmlinkTPSAdj");
                actions.add(action);
            }
        }
    }

    static void doTPSAdj(DatalogTab datalogTab) throws IOException, DeviceException {
        if (!AdjustActionsUtils.showMessageAndContinue("ecmlink.tpsadj.msg")) return;
        // The dataset is read from the tab when the action runs, not when it was created.
        Dataset dataset = datalogTab.getDataset();
        synchronized (dataset) {
            List displayChains = DisplayChain.generateDisplayChains(dataset.getMainDataTOC());
            DisplayChain tpsChain = AdjustActionsUtils.findChainByLocalKeyOrShowError(displayChains, "conv.ecmx.tpsvolts", "TPSVolts");
            if (tpsChain == null) return;
            DisplaySet displaySet = new DisplaySet();
            float minValue = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float; an empty log leaves the range
            // negative, so it fails the swing check below.
            float maxValue = Float.MIN_VALUE;
            try {
                displaySet.registerModels(dataset, datalogTab.getConverterPrefs());
                List dataChains = new ArrayList();
                dataChains.add(tpsChain);
                displaySet.setDisplayChains(dataChains);
                for (TSDataPacket packet : (ArrayList<TSDataPacket>)displaySet.getDisplayPackets()) {
                    float value = packet.data[0];
                    if (value > maxValue) {
                        maxValue = value;
                    }
                    if (value >= minValue) continue;
                    minValue = value;
                }
            }
            finally {
                displaySet.deregisterModels();
            }
            // A full throttle sweep must span at least 3.25 V, e.g. 0.5 V to 4.5 V gives 4.0 V and
            // passes.
            if (maxValue - minValue < 3.25) {
                MainModel.showErrorMessage(new StringBuilder().append("TPS voltage swing in data is from ").append(XFormatter.format(minValue, 2)).append("v to ").append(XFormatter.format(maxValue, 2)).append("v.\n").append("This is a difference of only ").append(XFormatter.format(maxValue - minValue, 2)).append("v, which is below the required min\n").append("value of 3.25v.  You will need to manually adjust or capture new data\n").append("with a full swing of the throttle from fully closed to fully open.").toString(), "TPS volts range error");
                return;
            }
            // Convert volts to raw 8-bit ADC counts (255 / 5v)
            float minRaw = minValue * 51.0f;
            float maxRaw = maxValue * 51.0f;
            SettingsTab settingsTab = uiAdapter.bringForthSettingsTab(datalogTab.getLastSavedDatalog(), datalogTab.isLiveView());
            if (settingsTab == null) {
                MainModel.showErrorMessage("Internal error: failed to find appropriate settings tab", "Error");
                return;
            }
            AdjustActionsTPS.pushTPSData(minRaw, maxRaw, (RPMTPSTab)settingsTab.bringTabForward(RPMTPSTab.class));
            return;
        }
    }

    static void pushTPSData(float minRaw, float maxRaw, RPMTPSTab rpmTPSTab) {
        RPMTPSRecordView rpmtpsRecordView = (RPMTPSRecordView)rpmTPSTab.getBuiltView();
        RPMTPSRecordModel rpmtpsRecordModel = rpmtpsRecordView.getRecordModel();
        TPSV1Record persistedTPSRecord = rpmtpsRecordModel.getPersistedTPSRecord();
        // TPSScale is stored as a percentage, so 100 means a factor of 1.
        float scale = persistedTPSRecord.getField("TPSScale").floatValue();
        float oldScale = scale / 100.0f;
        float oldOffset = persistedTPSRecord.getField("TPSOffset").floatValue();
        // Scale and offset only apply when bit 3 of TPSCtl is set
        if ((persistedTPSRecord.getIntField("TPSCtl") & 8) == 0) {
            oldScale = 1.0f;
            oldOffset = 0.0f;
        }
        // Undoes the old calibration, which this arithmetic treats as output = (raw + offset) *
        // scale, to recover the sensor's raw counts.
        float min = minRaw / oldScale - oldOffset;
        float tmpVal = maxRaw / oldScale - oldOffset;
        // The new values map closed throttle to 32 and wide open to 255: (min + newOffset) *
        // newScale = 32 and (max + newOffset) * newScale = 223 + 32. E.g. raw 25.5 to 229.5 with
        // no old calibration gives a scale of about 1.093 and an offset of about 3.77.
        float newScale = 223.0f / (tmpVal - min);
        float newOffset = 32.0f / newScale - min;
        TPSV1Record newTpsRecord = rpmtpsRecordModel.getVolatileTPSRecord();
        newTpsRecord.getField("TPSScale").setValue(newScale * 100.0f);
        newTpsRecord.getField("TPSOffset").setValue(newOffset);
        // Bit 3 is set so the new scale and offset take effect, and the other control bits are
        // kept; only the volatile record changes.
        int newCtl = newTpsRecord.getIntField("TPSCtl") | 8;
        newTpsRecord.getField("TPSCtl").setValue((float)newCtl);
    }

    static class DoTPSAdjAction
    extends AbstractAction {
        final DatalogTab datalogTab;

        DoTPSAdjAction(DatalogTab datalogTab) {
            this.datalogTab = datalogTab;
        }

        /**
         * Runs doTPSAdj through MainActions.handleMainFrameTask as a foxtrot Task.
         */
        public void actionPerformed(ActionEvent e) {
            MainActions.handleMainFrameTask(new Task(){

                public Object run() throws Exception {
                    AdjustActionsTPS.doTPSAdj(DoTPSAdjAction.this.datalogTab);
                    return null;
                }
            }, false);
        }
    }

}
