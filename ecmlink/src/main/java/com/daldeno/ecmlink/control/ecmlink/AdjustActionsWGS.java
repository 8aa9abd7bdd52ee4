/*
 * Adds a datalog action that rewrites the volatile WGS target-pressure and base-duty tables using
 * averages of logged full-throttle boost data. addWGSAdjActions registers the action only when the
 * dataset's ECMLink config has volatile record 50, and running the action hands doWGSAdjust to
 * MainActions as a foxtrot Task. doWGSAdjust confirms a warning, brings the WGS tab forward and
 * finds the RPM, WGS gear, MAP-pin pressure, WGS duty and throttle chains. It then filters the
 * logged packets and feeds them to WGSModelAdjTracker, which averages each RPM/gear cell and
 * writes the means back. The static uiAdapter is stored by addWGSAdjActions and must be set before
 * showWGSTab runs.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceConfigData;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV3Record;
import com.daldeno.ecmlink.device.records.ConfigRecordSet;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;
import com.daldeno.ecmlink.view.ecmlink.SettingsTab;
import com.daldeno.ecmlink.view.ecmlink.WGSRecordModel;
import com.daldeno.ecmlink.view.ecmlink.WGSTab;
import com.daldeno.ecmlink.view.main.DatalogTab;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;

class AdjustActionsWGS {

    /**
     * Static, so each call to addWGSAdjActions replaces it, and showWGSTab reads it.
     */
    static ECMLinkUIAdapter uiAdapter;

    /**
     * Appended to the "datalog must include" error whenever a required chain is missing or
     * ambiguous.
     */
    static final String WGS_ADJ_REQ_NAMES = "WGSDuty, WGSGear, ThrotPos, RPM, and MAP sensor";

    static void addWGSAdjActions(ECMLinkUIAdapter uiAdapter, DatalogTab datalogTab, List actions) {

        AdjustActionsWGS.uiAdapter = uiAdapter;

        Dataset dataset = datalogTab.getDataset();
        if (dataset != null) {
            DeviceConfigData configData = dataset.getMainConfigData();
            if (configData != null && configData instanceof ECMLinkDeviceConfigData) {

                ConfigRecordSet configRecordSet = ((ECMLinkDeviceConfigData) configData).getConfigRecordSet();
                if (configRecordSet != null) {
                    if (configRecordSet.getVolatileRecord(50) != null) {
                        // enable this only if the volatile config record is present

                        AbstractAction action = new DoWGSAdjAction(datalogTab, dataset);
                        ECMLinkResources.configureAction(action, "ecmlinkWGSAdj");
                        actions.add(action);
                    }
                }
            }
        }
    }

    /**
     * Each failed step shows its own error and returns, leaving the WGS tables untouched. The
     * tables change only when at least one packet passes the filter.
     */
    static void doWGSAdjust(final DatalogTab datalogTab, final Dataset dataset) throws IOException, DeviceException {
        // display warning message if user has not seen it before

        if (!AdjustActionsUtils.showMessageAndContinue("ecmlink.wgsadj.msg")) {
            return;
        }


        WGSRecordModel wgsModel = showWGSTab(datalogTab);
        if (wgsModel == null) {
            MainModel.showErrorMessage("Unsupported ECU feature.  No WGS table found.", "Error");
            return;
        }

        // assumes that we are boosting higher than zero and full points; 
        // don't support leaks down ...

        float topBoostPsia = Math.max(((Number) wgsModel.persistedZeroPntPsia.getValue()).floatValue(),
                                      ((Number) wgsModel.persistedFullPntPsia.getValue()).floatValue());

        // The dataset's monitor is held across chain generation, the packet scan and the table
        // update. topBoostPsia above is the higher of the zero and full points, so with 20 and 22
        // psia only MAP readings above 22 are used.
        synchronized (dataset) {
            // search through chains for WGSGear, RPM, ThrotPos, AirPsia (associated with MAP sensor)

            List chains = DisplayChain.generateDisplayChains(dataset.getMainDataTOC(), false);
            DisplayChain rpmChain = AdjustActionsUtils.findChainByOutputTypeOrShowError(chains, "data.sys.rpm", WGS_ADJ_REQ_NAMES);
            if (rpmChain == null) {
                return;
            }

            DisplayChain wgsGearChain = AdjustActionsUtils.findChainByOutputTypeOrShowError(chains, "data.ecmx.wgsgear", WGS_ADJ_REQ_NAMES);
            if (wgsGearChain == null) {
                return;
            }

            // map sensor ...

            int inputX = ((Number) wgsModel.mdlPersistedMAPInputX.getValue()).intValue();
            // A pin value of 0 means no MAP input is assigned, so there is nothing to match
            // against.
            if (inputX == 0) {
                MainModel.showErrorMessage("Input pin for MAP sensor has not been assigned.", "Error");
                return;
            }

            // The pin number indexes the location-name table directly, and a null entry marks a
            // pin that has no name.
            String locName = MiscBitsV3Record.INPUT_X_TO_LOCNAME[inputX];
            if (locName == null) {
                MainModel.showErrorMessage("Invalid input pin selected for MAP sensor.", "Error");
                return;
            }

            List airPsiaChains = DisplayChain.findChainsByOutputType(chains, "data.sys.airpsia");
            DisplayChain airPsiaChain = null;

            Iterator iter = airPsiaChains.iterator();
            // The loop stops at the first pressure chain that uses the MAP pin's location name. If
            // several chains have this output type, only the one wired to the configured pin is
            // used.
            while (iter.hasNext() && airPsiaChain == null) {
                DisplayChain chain = (DisplayChain) iter.next();
                if (chain.usesAssignedLocationName(locName)) {
                    airPsiaChain = chain;
                }
            }
            if (airPsiaChain == null) {
                MainModel.showErrorMessage("Can not find log item for MAP sensor in log file.", "Error");
                return;
            }

            // others ...

            DisplayChain wgsDutyChain = AdjustActionsUtils.findChainByOutputTypeOrShowError(chains, "data.ecmx.wgsduty", WGS_ADJ_REQ_NAMES);
            if (wgsDutyChain == null) {
                return;
            }

            DisplayChain throtPosChain = AdjustActionsUtils.findChainByOutputTypeOrShowError(chains, "data.sys.throtpos", WGS_ADJ_REQ_NAMES);
            if (throtPosChain == null) {
                return;
            }

            // create model to track mods ...

            WGSModelAdjTracker tracker = new WGSModelAdjTracker(wgsModel);

            // The order of this list sets the positions in pkt.data: 0 RPM, 1 WGS gear, 2 MAP
            // psia, 3 WGS duty and 4 throttle. The filter and recordCurrent depend on these
            // positions.
            List chosenChains = new ArrayList();
            chosenChains.add(rpmChain);
            chosenChains.add(wgsGearChain);
            chosenChains.add(airPsiaChain);

            chosenChains.add(wgsDutyChain);
            chosenChains.add(throtPosChain);

            DisplaySet set = new DisplaySet();
            int count = 0;
            try {
                set.registerModels(dataset, datalogTab.getConverterPrefs());
                set.setDisplayChains(chosenChains);

                List datapkts = set.getDisplayPackets();

                // use only data packets with TPS >= 90%, RPM >= 1750,
                // MAP >= 16.7 psia and above the top boost point

                Iterator piter = datapkts.iterator();
                while (piter.hasNext()) {
                    TSDataPacket pkt = (TSDataPacket) piter.next();
                    float[] datavals = pkt.data;

                    // A packet is kept only with RPM at least 1750, throttle at least 90, MAP at
                    // least 16.7 and MAP strictly above the top boost point. For example, 3000
                    // RPM, 95% throttle and 25 psia with a 22 psia top passes, while the same
                    // packet at exactly 22 psia is skipped.
                    if (datavals[0] < 1750.0F || datavals[4] < 90.0F || datavals[2] < 16.7F || datavals[2] <= topBoostPsia) {
                        continue;
                    }

                    count++;
                    tracker.recordCurrent(datavals[0],        // rpm 
                                          (int) datavals[1],  // WGS Gear
                                          datavals[2],        // MAP psia
                                          datavals[3]);       // WGS Duty
                }

            } finally {
                // Runs in finally so the registered models are released even when building packets
                // throws.
                set.deregisterModels();
            }

            if (count == 0) {
                MainModel.showErrorMessage("Failed to find any areas with TPS > 90%, RPM > 1750 and positive boost.",
                                           "Error");
                return;
            }
            // Fewer than 15 samples only produces a notice, and the tables are still rewritten.
            if (count < 15) {
                MainModel.showInfoMessage("Limited data found.  Will proceed, but results may not be very useful.");
            }

            tracker.setNewValues();
        }
    }

    /**
     * Returns null after showing an error when either the settings tab or the WGS tab can't be
     * brought forward. doWGSAdjust then adds its own "No WGS table found" error.
     */
    private static WGSRecordModel showWGSTab(DatalogTab datalogTab) throws IOException, DeviceException {
        SettingsTab settingsTab = uiAdapter.bringForthSettingsTab(
                datalogTab.getLastSavedDatalog(),
                datalogTab.isLiveView());
        if (settingsTab == null) {
            MainModel.showErrorMessage("Internal error: failed to find appropriate settings tab", "Error");
            return null;
        }

        WGSTab wgsTab = (WGSTab) settingsTab.bringTabForward(WGSTab.class);
        if (wgsTab == null) {
            MainModel.showErrorMessage("Internal error: failed to find WGS tab", "Error");
            return null;
        }

        return (WGSRecordModel) wgsTab.getRecordModel();
    }

    /**
     * Accumulates sums and counts in flat arrays of 17 RPM rows for each of 3 gears, where a
     * cell's index is gear column * 17 + RPM row. Every table uses this same layout.
     */
    static class WGSModelAdjTracker {

        final WGSRecordModel wgsModel;

        final double[] psiaTargetSum;
        final double[] baseDutySum;
        final int[] counts;

        final float[] rpmIndices;
        final int numCols;

        final int maxColumn;

        WGSModelAdjTracker(WGSRecordModel wgsModel) {
            this.wgsModel = wgsModel;

            // same for all ECU's ...

            rpmIndices = new float[]{2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000};
            // numCols is the stride between gear columns, and maxColumn is the last RPM row index,
            // 16.
            numCols = rpmIndices.length;

            psiaTargetSum = new double[rpmIndices.length * 3];  // 3 = max gear
            baseDutySum = new double[rpmIndices.length * 3];  // 3 = max gear
            counts = new int[rpmIndices.length * 3];  // 3 = max gear
            Arrays.fill(counts, 0);

            maxColumn = rpmIndices.length - 1;
        }

        /**
         * assumes points of interest (min tps, min rpm, boost > 0).  used to note adjustments
         * based on current values and live values from data log.
         *
         * @param rpm            engine rpm
         * @param wgsGear        WGS gear, bounded to 1-3
         * @param psiaBoost      MAP pressure in psia
         * @param wgsDutyPercent WGS duty cycle
         */
        void recordCurrent(float rpm, int wgsGear, float psiaBoost, float wgsDutyPercent) {
            int rowIdx = ListUtil.findClosestIndex(rpm, rpmIndices);
            int colIdx = Math.max(1, Math.min(3, wgsGear)) - 1;   // bounding to 1-3 to conform to rom

            // Example: gear 2 at RPM row 2 gives (1 * 17) + 2 = 19. Gear 0 or below is clamped to
            // column 0, and gear 5 is clamped to column 2.
            int combinedIdx = (colIdx * numCols) + rowIdx;

            psiaTargetSum[combinedIdx] += psiaBoost;
            baseDutySum[combinedIdx] += wgsDutyPercent;
            counts[combinedIdx]++;
        }

        /**
         * Each cell with at least one sample is replaced by its mean at the same flat index, so
         * two samples of 20 and 22 psia give 21. Cells with no samples keep their existing values.
         */
        void setNewValues() {
            for (int i = 0; i < psiaTargetSum.length; i++) {
                if (counts[i] > 0) {
                    wgsModel.volatileTargetPsiaList.set(i, new Float(psiaTargetSum[i] / counts[i]));
                    wgsModel.volatileBaseDCList.set(i, new Float(baseDutySum[i] / counts[i]));
                }
            }
        }
    }

    /**
     * Holds the tab and dataset that existed when the action was created, and the action always
     * works on those.
     */
    static class DoWGSAdjAction extends AbstractAction {

        final DatalogTab datalogTab;
        final Dataset dataset;

        DoWGSAdjAction(DatalogTab datalogTab, Dataset dataset) {
            super();
            this.datalogTab = datalogTab;
            this.dataset = dataset;
        }

        public void actionPerformed(ActionEvent e) {
            // foxtrot runs the task's run method on a worker thread while the event dispatch
            // thread keeps processing events. Because of this, the dialogs opened inside
            // doWGSAdjust can still appear.
            Task task = new Task() {

                public Object run() throws Exception {
                    doWGSAdjust(datalogTab, dataset);
                    return null;
                }
            };

            MainActions.handleMainFrameTask(task, false);
        }
    }
}
