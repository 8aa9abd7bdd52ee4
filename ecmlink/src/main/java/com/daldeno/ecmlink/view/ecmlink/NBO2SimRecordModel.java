/*
 * Exposes record 24's narrowband O2 simulation settings as value models: an enable feature and
 * four number fields shown as strings. It also follows the wbInputX feature of whichever bits
 * record is present. canDisplay needs both a bits record with that feature and record 24.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class NBO2SimRecordModel extends RecordModel {

    ValueModel mdlEnable;
    ValueModelPlug mdlSwitchPntVolts;
    ValueModelPlug mdlDelaySeconds;
    ValueModelPlug mdlDelayVolts;
    ValueModelPlug mdlDelayWindowVolts;

    /**
     * Tracks the wbInputX feature of the bits record in the persisted map.
     */
    ValueModel mdlPersistedWBInputX;

    /**
     * Any of these ids can supply the bits record.
     */
    private static int[] validBitsIds = {21, 22, 32, 33, 40, 41, 44};

    NBO2SimRecordModel(RecordSet recordSet) {
        initialize(recordSet);
        Map persistMap = recordSet.getPersistentRecordMap();
        // The constructor assumes a bits record exists, which canDisplay checks before the tab is
        // shown.
        BaseRecord bits = RecordSet.getRecord(validBitsIds, persistMap);
        mdlPersistedWBInputX = bits.getFeaturePlug("wbInputX");
    }

    /**
     * mdlPersistedWBInputX is made in the constructor rather than in initAndTrackModels, so it is
     * unplugged here explicitly.
     */
    public void deregisterModel() {
        super.deregisterModel();
        ((ValueModelPlug)mdlPersistedWBInputX).unplug();
    }

    protected void initAndTrackModels(Map persistMap) {
        BaseRecord nrb = RecordSet.getRecord(24, persistMap);
        mdlEnable = track(mdlEnable, nrb.getFeaturePlug("nbo2Sim"));
        mdlSwitchPntVolts = track(mdlSwitchPntVolts,
                nrb.numberFieldAsString("SwitchPointVolts", 2));
        mdlDelaySeconds = track(mdlDelaySeconds,
                nrb.numberFieldAsString("StartupSeconds", 1));
        mdlDelayVolts = track(mdlDelayVolts,
                nrb.numberFieldAsString("StartupVolts", 2));
        mdlDelayWindowVolts = track(mdlDelayWindowVolts,
                nrb.numberFieldAsString("StartupWindowVolts", 2));
    }
    
    public static boolean canDisplay(Map persistMap) {
        if (!RecordSet.containsAnyRecordId(validBitsIds, persistMap)) return false;
        BaseRecord bits = RecordSet.getRecord(validBitsIds, persistMap);
        if (!bits.hasFeature("wbInputX")) return false;
        return RecordSet.containsRecordId(24, persistMap);
    }

    /**
     * Only record 24 is checked here, not the bits record.
     */
    protected boolean isCompatibleWith(Map persistMap) {
        return RecordSet.containsRecordId(24, persistMap);
    }
}
