/*
 * Builds two menu actions that retune the speed-density VE table from a datalog: one divides each
 * cell by the logged SDRatio, the other multiplies it by the closed-loop combined fuel trim. Each
 * action runs its static do-method. That method brings the speed-density settings tab forward,
 * resolves the RPM, MAP and ratio or trim log chains, and streams the log packets through a
 * DisplaySet into an SDModelAdjTracker. The tracker blends adjustments into a working copy of the
 * persisted VE table and finally writes it into the volatile table list, with MAFAdjRecord
 * tracking trim direction for the trim variant. addVEAdjActions must run first, since it sets the
 * static uiAdapter the do-methods use.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.data.DisplayChain;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.device.data.converter.ConverterPrefs;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceConfigData;
import com.daldeno.ecmlink.device.ecmlink.records.MiscBitsV3Record;
import com.daldeno.ecmlink.device.records.ConfigRecordSet;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;
import com.daldeno.ecmlink.view.ecmlink.SDRecordModel;
import com.daldeno.ecmlink.view.ecmlink.SDTab;
import com.daldeno.ecmlink.view.ecmlink.SDTableAdapter;
import com.daldeno.ecmlink.view.ecmlink.SettingsTab;
import com.daldeno.ecmlink.view.main.DatalogTab;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

class AdjustActionsSDVE {
    static final String VE_ADJ_SDRATIO_REQ_NAMES = "SDRatio, RPM, and MAP sensor";
    static final String VE_ADJ_COMBFT_REQ_NAMES = "CombinedFT, MAP sensor and ClosedLoop";
    /**
     * Shared by both actions and by showSDTab; it holds whichever adapter was passed to the most
     * recent addVEAdjActions call and is null until that call.
     */
    static ECMLinkUIAdapter uiAdapter;

    static void addVEAdjActions(ECMLinkUIAdapter uiAdapter, DatalogTab datalogTab, List actions) {
        AdjustActionsSDVE.uiAdapter = uiAdapter;
        Dataset dataset = datalogTab.getDataset();
        if (dataset != null) {
            DeviceConfigData configData = dataset.getMainConfigData();
            if (configData != null && (configData instanceof ECMLinkDeviceConfigData)) {
                ECMLinkDeviceConfigData ecmlinkConfigData = (ECMLinkDeviceConfigData)configData;
                ConfigRecordSet recordSet = ecmlinkConfigData.getConfigRecordSet();
                // Both actions are offered only when the config record set holds at least one of
                // these three volatile records; otherwise the list is left unchanged.
                if (recordSet != null && (recordSet.getVolatileRecord(0x2A) != null || recordSet.getVolatileRecord(0x2F) != null || recordSet.getVolatileRecord(0x30) != null)) {
                    DoVEAdjSDRatioAction sdRatioAction = new DoVEAdjSDRatioAction(datalogTab, dataset);
                    ECMLinkResources.configureAction(sdRatioAction, "ecmlinkVEAdjSDRatio");
                    actions.add(sdRatioAction);
                    DoVEAdjCombFTAction combFTAction = new DoVEAdjCombFTAction(datalogTab, dataset);
                    ECMLinkResources.configureAction(combFTAction, "ecmlinkVEAdjCombFT");
                    actions.add(combFTAction);
                }
            }
        }
    }

    static void doVEAdjSDRatio(DatalogTab datalogTab, Dataset dataset) throws IOException, DeviceException {
        // Returns early when the user declines the explanatory message, before any tab is brought
        // forward.
        if (!AdjustActionsUtils.showMessageAndContinue("ecmlink.veadj.sdratio.msg")) return;
        SDRecordModel sdRecordModel = showSDTab(datalogTab);
        if (sdRecordModel == null) return;
        // The dataset's monitor is held for the whole read, so code that also synchronizes on this
        // dataset cannot interleave with the scan; the settings tab was fetched before taking it.
        synchronized (dataset) {
            List displayChains = DisplayChain.generateDisplayChains(dataset.getMainDataTOC(), false);
            DisplayChain rpmChain = AdjustActionsUtils.findChainByOutputTypeOrShowError(displayChains, "data.sys.rpm", "SDRatio, RPM, and MAP sensor");
            if (rpmChain == null) return;
            // Pin 0 means no input has been assigned; any other value indexes
            // MiscBitsV3Record.INPUT_X_TO_LOCNAME, where a null entry marks a pin that cannot be
            // used.
            int mapInputXPin = ((Number)sdRecordModel.mdlPersistedMAPInputX.getValue()).intValue();
            if (mapInputXPin == 0) {
                MainModel.showErrorMessage("Input pin for MAP sensor has not been assigned.", "Error");
                return;
            }
            String measuredInputLocalName = MiscBitsV3Record.INPUT_X_TO_LOCNAME[mapInputXPin];
            if (measuredInputLocalName == null) {
                MainModel.showErrorMessage("Invalid input pin selected for MAP sensor.", "Error");
                return;
            }
            DisplayChain mapChain = null;
            // Several chains may report absolute pressure; the first one wired to the pin's
            // location name is taken and later matches are ignored, so the MAP reading follows the
            // configured input rather than any pressure item.
            for (Object chainObject : DisplayChain.findChainsByOutputType(displayChains, "data.sys.airpsia")) {
                DisplayChain displayChain = (DisplayChain)chainObject;
                if (mapChain != null) continue;
                if (!displayChain.usesAssignedLocationName(measuredInputLocalName)) continue;
                mapChain = displayChain;
            }
            if (mapChain == null) {
                MainModel.showErrorMessage("Can not find log item for MAP sensor in log file.", "Error");
                return;
            }
            DisplayChain sdRatioChain = AdjustActionsUtils.findChainByOutputTypeOrShowError(displayChains, "data.sys.sdratio", "SDRatio, RPM, and MAP sensor");
            if (sdRatioChain == null) return;
            // The displacement from the SD settings is written into the tab's converter prefs
            // ahead of registerModels, which receives those same prefs.
            ConverterPrefs.setDisplacementLiters(datalogTab.getConverterPrefs(), ((Number)sdRecordModel.persistedDisplacement.getValue()).floatValue());
            SDModelAdjTracker sdModelAdjTracker = new SDModelAdjTracker(sdRecordModel);
            // The order of this list fixes the packet layout: data[0] is RPM, data[1] MAP and
            // data[2] SDRatio.
            ArrayList<DisplayChain> dataChains = new ArrayList<DisplayChain>();
            dataChains.add(rpmChain);
            dataChains.add(mapChain);
            dataChains.add(sdRatioChain);
            DisplaySet displaySet = new DisplaySet();
            try {
                displaySet.registerModels(dataset, datalogTab.getConverterPrefs());
                displaySet.setDisplayChains(dataChains);
                for (TSDataPacket data : (ArrayList<TSDataPacket>)displaySet.getDisplayPackets()) {
                    // Skip samples below 200 rpm
                    if (data.data[0] < 200.0f) continue;
                    float sdRatio = data.data[2];
                    // Reciprocal mode divides the original VE by the ratio, e.g. a cell of 100
                    // with an SDRatio of 1.25 is pulled toward 80.
                    sdModelAdjTracker.applyAdjustment(data.data[0], data.data[1], sdRatio, true);
                }
            }
            finally {
                // Models are deregistered even when reading throws; in that case the volatile
                // table is not written, so it only changes after a complete scan.
                displaySet.deregisterModels();
            }
            // Only the volatile list is written; persistedVETableList is only read, by the
            // tracker's constructor.
            sdModelAdjTracker.applyNewVEToVolatile();
            return;
        }
    }

    static void doVEAdjCombFT(DatalogTab datalogTab, Dataset dataset) throws IOException, DeviceException {
        if (!AdjustActionsUtils.showMessageAndContinue("ecmlink.veadj.combft.msg")) return;
        SDRecordModel sdRecordModel = showSDTab(datalogTab);
        if (sdRecordModel == null) return;
        synchronized (dataset) {
            List displayChains = DisplayChain.generateDisplayChains(dataset.getMainDataTOC(), false);
            DisplayChain rpmChain = AdjustActionsUtils.findChainByOutputTypeOrShowError(displayChains, "data.sys.rpm", "CombinedFT, MAP sensor and ClosedLoop");
            if (rpmChain == null) return;
            DisplayChain combFTChain = AdjustActionsUtils.findChainByLocalKeyOrShowError(displayChains, "conv.sys.combinedft", "CombinedFT, MAP sensor and ClosedLoop");
            if (combFTChain == null) return;
            DisplayChain closedLoopChain = AdjustActionsUtils.findChainByLocalKeyOrShowError(displayChains, "conv.ecmx.closedloop", "CombinedFT, MAP sensor and ClosedLoop");
            if (closedLoopChain == null) return;
            int mapInputXPin = ((Number)sdRecordModel.mdlPersistedMAPInputX.getValue()).intValue();
            if (mapInputXPin == 0) {
                MainModel.showErrorMessage("Input pin for MAP sensor has not been assigned.", "Error");
                return;
            }
            String measuredInputLocalName = MiscBitsV3Record.INPUT_X_TO_LOCNAME[mapInputXPin];
            if (measuredInputLocalName == null) {
                MainModel.showErrorMessage("Invalid input pin selected for MAP sensor.", "Error");
                return;
            }
            DisplayChain mapChain = null;
            for (Object chainObject : DisplayChain.findChainsByOutputType(displayChains, "data.sys.airpsia")) {
                DisplayChain displayChain2 = (DisplayChain)chainObject;
                if (mapChain != null) continue;
                if (!displayChain2.usesAssignedLocationName(measuredInputLocalName)) continue;
                mapChain = displayChain2;
            }
            if (mapChain == null) {
                MainModel.showErrorMessage("Can not find log item for MAP sensor in log file.", "Error");
                return;
            }
            SDModelAdjTracker sdModelAdjTracker = new SDModelAdjTracker(sdRecordModel);
            // Per the order added here, data[0] is RPM, data[1] MAP, data[2] the combined trim in
            // percent and data[3] the closed-loop flag.
            ArrayList<DisplayChain> dataChains = new ArrayList<DisplayChain>();
            dataChains.add(rpmChain);
            dataChains.add(mapChain);
            dataChains.add(combFTChain);
            dataChains.add(closedLoopChain);
            DisplaySet displaySet = new DisplaySet();
            try {
                displaySet.registerModels(dataset, datalogTab.getConverterPrefs());
                displaySet.setDisplayChains(dataChains);
                // One record carries trim history across consecutive closed-loop samples and is
                // reset whenever a non-closed-loop sample arrives.
                MAFAdjRecord adjRecord = new MAFAdjRecord();
                for (TSDataPacket data : (ArrayList<TSDataPacket>)displaySet.getDisplayPackets()) {
                    if (data.data[0] < 200.0f) continue;
                    // Only closed loop samples are used
                    if (data.data[3] == 1.0f) {
                        // The percent trim becomes a multiplier, e.g. -5 gives 0.95 and +8 gives
                        // 1.08; after a reset the stored previous trim is Float.MIN_VALUE, so the
                        // first positive multiplier reads as a rise and seeds the last direction
                        // below.
                        if (!adjRecord.loopStart((data.data[2] + 100.0f) / 100.0f)) continue;
                        float rpm = data.data[0];
                        float map = data.data[1];
                        // Direction 0 means the trim equals the previous sample's.
                        if (adjRecord.getCombFTDirection() == 0) {
                            // A start time of 0 counts as unset, so a sample stamped exactly 0
                            // only restarts the wait.
                            if (!adjRecord.hasConstFTStartTime()) {
                                adjRecord.setConstantFTStartTime(data.timestampMicros);
                                continue;
                            }
                            // Apply once per second while the trim stays constant
                            if (data.timestampMicros - adjRecord.getConstantFTStartTime() <= 1000000.0) continue;
                            // Non-reciprocal mode multiplies the original VE by the trim
                            // multiplier; restarting the timer means a steady trim feeds one
                            // sample per elapsed second.
                            sdModelAdjTracker.applyAdjustment(rpm, map, adjRecord.getCurrCombFT(), false);
                            adjRecord.setConstantFTStartTime(data.timestampMicros);
                            continue;
                        }
                        // Any change in trim ends a steady stretch.
                        adjRecord.clearConstantFTStartTime();
                        if (adjRecord.getLastCombFTDirection() == 0) {
                            adjRecord.setLastCombFTDirection(adjRecord.getCombFTDirection());
                            continue;
                        }
                        // A reversal counts as a switch; the first three switches after a reset
                        // only build up the count, and from the fourth on every reversal applies
                        // the current trim, while moves in the same direction change nothing.
                        if (adjRecord.getLastCombFTDirection() != adjRecord.getCombFTDirection()) {
                            adjRecord.setLastCombFTDirection(adjRecord.getCombFTDirection());
                            adjRecord.incrSwitchCnt();
                            if (adjRecord.getSwitchCnt() <= 3) continue;
                            sdModelAdjTracker.applyAdjustment(rpm, map, adjRecord.getCurrCombFT(), false);
                        }
                        continue;
                    }
                    // Open-loop samples clear the switch count, directions and steady timer, so
                    // oscillation must be seen again before more adjustments; samples below 200
                    // rpm are skipped without this reset.
                    adjRecord.reset();
                }
            }
            finally {
                displaySet.deregisterModels();
            }
            sdModelAdjTracker.applyNewVEToVolatile();
            return;
        }
    }

    /**
     * Brings forward the settings tab for the datalog's last saved log, then its speed-density
     * tab, and returns that tab's record model; it returns null after an error message when either
     * tab is missing, which callers treat as a quiet stop.
     */
    private static SDRecordModel showSDTab(DatalogTab datalogTab) throws IOException, DeviceException {
        SettingsTab settingsTab = uiAdapter.bringForthSettingsTab(datalogTab.getLastSavedDatalog(), datalogTab.isLiveView());
        if (settingsTab == null) {
            MainModel.showErrorMessage("Internal error: failed to find appropriate settings tab", "Error");
            return null;
        }
        SDTab sdTab = (SDTab)settingsTab.bringTabForward(SDTab.class);
        if (sdTab == null) {
            MainModel.showErrorMessage("Internal error: failed to find speed density tab", "Error");
            return null;
        }
        return (SDRecordModel)sdTab.getRecordModel();
    }

    static class DoVEAdjSDRatioAction
    extends AbstractAction {
        final DatalogTab datalogTab;
        final Dataset dataset;

        DoVEAdjSDRatioAction(DatalogTab datalogTab, Dataset dataset) {
            this.datalogTab = datalogTab;
            this.dataset = dataset;
        }

        public void actionPerformed(ActionEvent e) {
            // The do-method runs as a foxtrot Task handed to MainActions.handleMainFrameTask; its
            // IOException and DeviceException pass out through Task.run, which declares Exception.
            MainActions.handleMainFrameTask(new Task(){

                public Object run() throws Exception {
                    AdjustActionsSDVE.doVEAdjSDRatio(DoVEAdjSDRatioAction.this.datalogTab, DoVEAdjSDRatioAction.this.dataset);
                    return null;
                }
            }, false);
        }
    }

    static class DoVEAdjCombFTAction
    extends AbstractAction {
        final DatalogTab datalogTab;
        final Dataset dataset;

        DoVEAdjCombFTAction(DatalogTab datalogTab, Dataset dataset) {
            this.datalogTab = datalogTab;
            this.dataset = dataset;
        }

        public void actionPerformed(ActionEvent e) {
            // Same dispatch as the SDRatio action, calling doVEAdjCombFT instead.
            MainActions.handleMainFrameTask(new Task(){

                public Object run() throws Exception {
                    AdjustActionsSDVE.doVEAdjCombFT(DoVEAdjCombFTAction.this.datalogTab, DoVEAdjCombFTAction.this.dataset);
                    return null;
                }
            }, false);
        }
    }

    /**
     * Holds the VE table as a flat float array indexed pressureIndex * numCols + rpmIndex, numCols
     * being the number of RPM breakpoints; origVEArray stays at the persisted values and is the
     * base of every target, while newVEArray accumulates the blended results.
     */
    static class SDModelAdjTracker {
        final SDRecordModel sdModel;
        final List persistedVEList;
        final float[] origVEArray;
        final float[] newVEArray;
        final float[] rpmIndices;
        final float[] psiaIndices;
        final int numCols;
        /**
         * maxColumn is the last RPM index and maxRow the last pressure index; applyAdjustment uses
         * them to bound the RPM and MAP neighbour checks respectively.
         */
        final int maxColumn;
        final int maxRow;

        SDModelAdjTracker(SDRecordModel sdModel) {
            this.sdModel = sdModel;
            this.persistedVEList = sdModel.persistedVETableList;
            this.origVEArray = ListUtil.convertToFloatArray(this.persistedVEList);
            this.newVEArray = ListUtil.convertToFloatArray(this.persistedVEList);
            this.rpmIndices = SDTableAdapter.getRPMIndices(sdModel);
            this.psiaIndices = SDTableAdapter.getPsiaIndices(sdModel);
            this.numCols = this.rpmIndices.length;
            this.maxColumn = this.rpmIndices.length - 1;
            this.maxRow = this.psiaIndices.length - 1;
        }

        void applyAdjustment(float rpm, float map, float value, boolean reciprocal) {
            // Clamping keeps the divisor at least 0.001, so a zero or negative ratio cannot divide
            // by zero or flip the sign of the target.
            if (reciprocal && value < 0.001f) {
                value = 0.001f;
            }
            // minRow and maxRow hold RPM breakpoint indices and minColumn and maxColumn pressure
            // indices; they start as a single cell and may widen by one on each axis.
            int minRow = ListUtil.findClosestIndex(rpm, this.rpmIndices);
            int minColumn = ListUtil.findClosestIndex(map, this.psiaIndices);
            int maxRow = minRow;
            int maxColumn = minColumn;
            float rpmCellVal = this.rpmIndices[minRow];
            float mapCellVal = this.psiaIndices[minColumn];
            // Also adjust the neighbouring cell when the sample lies closer than 40% to it
            if (minRow > 0 && rpm < rpmCellVal * 3.0f / 5.0f + this.rpmIndices[minRow - 1] * 2.0f / 5.0f) {
                minRow = minRow - 1;
            } else if (minRow < this.maxColumn && rpm > rpmCellVal * 3.0f / 5.0f + this.rpmIndices[minRow + 1] * 2.0f / 5.0f) {
                ++maxRow;
            }
            if (minColumn > 0 && map < mapCellVal * 3.0f / 5.0f + this.psiaIndices[minColumn - 1] * 2.0f / 5.0f) {
                minColumn = minColumn - 1;
            } else if (minColumn < this.maxRow && map > mapCellVal * 3.0f / 5.0f + this.psiaIndices[minColumn + 1] * 2.0f / 5.0f) {
                ++maxColumn;
            }
            for (int col = minRow; col <= maxRow; ++col) {
                for (int row = minColumn; row <= maxColumn; ++row) {
                    int idx = row * this.numCols + col;
                    float currentVal = this.newVEArray[idx];
                    float newVal = reciprocal ? this.origVEArray[idx] / value : this.origVEArray[idx] * value;
                    // Each sample moves the cell 3% of the way toward its target, and the target
                    // always comes from the original VE, so repeated samples converge instead of
                    // compounding: a cell of 100 with a trim of 0.95 goes to 99.85 after one
                    // sample and approaches 95 after many.
                    this.newVEArray[idx] = currentVal * 0.97f + newVal * 3.0E-2f;
                }
            }
        }

        void applyNewVEToVolatile() {
            // Copies every entry by index, so the volatile list must be at least as long as the
            // persisted table; the whole table is rewritten, including cells no sample touched.
            for (int i = 0; i < this.newVEArray.length; ++i) {
                this.sdModel.volatileVETableList.set(i, new Float(this.newVEArray[i]));
            }
        }
    }

    /**
     * Follows the direction of the combined fuel trim multiplier between consecutive closed-loop
     * samples, counting reversals and timing how long it stays unchanged; doVEAdjCombFT drives it
     * through loopStart and the getters and setters.
     */
    static class MAFAdjRecord {
        private boolean firstTimeLoop;
        private int switchCnt;
        private int combFTDirection;
        private int lastCombFTDirection;
        private double constantFTStartTime;
        private float lastCombFT;
        private float currCombFT;

        public MAFAdjRecord() {
            this.reset();
        }

        public void reset() {
            this.firstTimeLoop = false;
            this.switchCnt = 0;
            this.lastCombFTDirection = 0;
            this.combFTDirection = 0;
            this.constantFTStartTime = 0.0;
            // Float.MIN_VALUE is the smallest positive float, not the most negative, so a positive
            // first trim compares as an increase.
            this.currCombFT = Float.MIN_VALUE;
            this.lastCombFT = Float.MIN_VALUE;
        }

        /**
         * Shifts the current trim into lastCombFT, stores the new one and sets the direction to 1,
         * -1 or 0 for a rise, fall or no change.
         */
        public boolean loopStart(float newFT) {
            if (this.firstTimeLoop) {
                this.reset();
                this.lastCombFT = this.currCombFT = newFT;
                return false;
            }
            this.lastCombFT = this.currCombFT;
            this.currCombFT = newFT;
            if (this.currCombFT > this.lastCombFT) {
                this.combFTDirection = 1;
            } else if (this.currCombFT < this.lastCombFT) {
                this.combFTDirection = -1;
            } else {
                this.combFTDirection = 0;
            }
            return true;
        }

        public boolean hasConstFTStartTime() {
            return this.constantFTStartTime > 0.0;
        }

        public int getSwitchCnt() {
            return this.switchCnt;
        }

        public void incrSwitchCnt() {
            ++this.switchCnt;
        }

        public int getCombFTDirection() {
            return this.combFTDirection;
        }

        public int getLastCombFTDirection() {
            return this.lastCombFTDirection;
        }

        public void setLastCombFTDirection(int lastCombFTDirection) {
            this.lastCombFTDirection = lastCombFTDirection;
        }

        public double getConstantFTStartTime() {
            return this.constantFTStartTime;
        }

        public void setConstantFTStartTime(double constantFTStartTime) {
            this.constantFTStartTime = constantFTStartTime;
        }

        public void clearConstantFTStartTime() {
            this.constantFTStartTime = 0.0;
        }

        public float getCurrCombFT() {
            return this.currCombFT;
        }

        public float getLastCombFT() {
            return this.lastCombFT;
        }
    }

}
