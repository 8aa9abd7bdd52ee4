/*
 * Builds the bound value models behind the auxiliary maps and fuel settings view. The constructor
 * reads the FPS, EGR and record 11 entries from the record set's persistent map once and wraps
 * single bits of their control fields as boolean models, which deregisterModel later unplugs.
 * initAndTrackModels rebuilds the aux record's AuxMapsCtl and AuxFuelCtl bit models and numeric
 * text models from the map it is given, passing each field's previous model and a freshly built
 * one to track. canDisplay demands all four record groups, while isCompatibleWith needs only the
 * aux record.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

class AuxV1RecordModel extends RecordModel {

    // only set up for record 54
    ValueModel mdlAuxMapsEthEnable;
    /**
     * These four ethanol and octane models, like mdlAuxMapsEthEnable, stay null until
     * initAndTrackModels sees an aux record whose ID is 54, so code reading them has to allow for
     * null.
     */
    ValueModel mdlAuxMapsEthInterpEnable;
    ValueModelPlug mdlAuxMapsEthAdj;
    ValueModelPlug mdlAuxMapsMinOctHz;
    ValueModelPlug mdlAuxMapsMaxOctHz;

    ValueModel mdlAuxMapsEnable;
    ValueModel mdlAuxMapsFPS;
    ValueModel mdlAuxMapsEGR;
    ValueModel mdlAuxMapsIdleSw;
    ValueModel mdlAuxFuelEnable;
    ValueModel mdlAuxFuelFPS;
    ValueModel mdlAuxFuelEGR;
    ValueModel mdlAuxFuelIdleSw;
    ValueModel mdlAuxFuelAlways;
    ValueModelPlug mdlAuxFuelDelayMills;
    ValueModelPlug mdlAuxInjScale;
    ValueModelPlug mdlAuxInjDeadtime;

    /**
     * Built once in the constructor from the persistent map and never passed through track, so a
     * new record map does not replace them; deregisterModel unplugs them.
     */
    ValueModel mdlPersistedFPSCntrlEnable;
    ValueModel mdlPersistedEGRCntrlEnable;
    ValueModel mdlPersistedIdleSwEnable;
    ValueModel mdlPersistedIdleSwSim;

    /**
     * initialize runs before the lookups. The looked-up records are dereferenced without a null
     * check, so the persistent map is expected to hold FPS, EGR and record 11 entries, the same
     * groups canDisplay tests for.
     */
    AuxV1RecordModel(final RecordSet recordSet) {
        initialize(recordSet);
        Map persistent = recordSet.getPersistentRecordMap();
        BaseRecord rFPS = RecordSet.getRecord(ECMLinkRecordAdapter.FPS_V3V4RECORD_IDS, persistent);
        BaseRecord rEGR = RecordSet.getRecord(ECMLinkRecordAdapter.EGR_V1V2RECORD_IDS, persistent);
        BaseRecord rIdle = RecordSet.getRecord(11, persistent);

        mdlPersistedFPSCntrlEnable = rFPS.numberFieldAsBoolean("FPSCtl", 128);
        mdlPersistedEGRCntrlEnable = rEGR.numberFieldAsBoolean("EGRCtl", 128);
        // Bit 2 of TPSCtl is built with an extra true argument that the bit 1 model below does not
        // get.
        mdlPersistedIdleSwEnable = rIdle.numberFieldAsBoolean("TPSCtl", 2, true);
        mdlPersistedIdleSwSim = rIdle.numberFieldAsBoolean("TPSCtl", 1);
    }

    @Override
    public void deregisterModel() {
        // The casts assume numberFieldAsBoolean returned ValueModelPlug instances; any other
        // ValueModel type would throw ClassCastException here, after super.deregisterModel has
        // already run.
        super.deregisterModel();
        ((ValueModelPlug)mdlPersistedFPSCntrlEnable).unplug();
        ((ValueModelPlug)mdlPersistedEGRCntrlEnable).unplug();
        ((ValueModelPlug)mdlPersistedIdleSwEnable).unplug();
        ((ValueModelPlug)mdlPersistedIdleSwSim).unplug();
    }

    @Override
    protected void initAndTrackModels(final Map recordMap) {

        // The aux record comes from the map passed in, not from the persistent map the constructor
        // used.
        BaseRecord rAux = RecordSet.getRecord(ECMLinkRecordAdapter.AUX_V1V2RECORD_IDS, recordMap);
        mdlAuxMapsEnable = track(mdlAuxMapsEnable, rAux.numberFieldAsBoolean("AuxMapsCtl", 128));
        mdlAuxMapsFPS = track(mdlAuxMapsFPS, rAux.numberFieldAsBoolean("AuxMapsCtl", 64));
        mdlAuxMapsEGR = track(mdlAuxMapsEGR, rAux.numberFieldAsBoolean("AuxMapsCtl", 32));
        mdlAuxMapsIdleSw = track(mdlAuxMapsIdleSw, rAux.numberFieldAsBoolean("AuxMapsCtl", 16));
        // Only record 54 carries the ethanol and octane fields, using the lower AuxMapsCtl bits 8
        // and 4 beside the 128/64/32/16 bits shared with other aux records.
        if (rAux.isRecordID(54)) {
            mdlAuxMapsEthEnable = track(mdlAuxMapsEthEnable, rAux.numberFieldAsBoolean("AuxMapsCtl", 8));
            mdlAuxMapsEthInterpEnable = track(mdlAuxMapsEthInterpEnable, rAux.numberFieldAsBoolean("AuxMapsCtl", 4));
            mdlAuxMapsEthAdj = track(mdlAuxMapsEthAdj, rAux.numberFieldAsString("AuxMapsE100Adj"));
            mdlAuxMapsMinOctHz = track(mdlAuxMapsMinOctHz, rAux.numberFieldAsString("AuxMapsMinOctHz"));
            mdlAuxMapsMaxOctHz = track(mdlAuxMapsMaxOctHz, rAux.numberFieldAsString("AuxMapsMaxOctHz"));
        }
        // AuxFuelCtl bits: 128 enable, 64 always, 32 FPS, 16 EGR, 8 idle switch; they are assigned
        // out of bit order here.
        mdlAuxFuelEnable = track(mdlAuxFuelEnable, rAux.numberFieldAsBoolean("AuxFuelCtl", 128));
        mdlAuxFuelFPS = track(mdlAuxFuelFPS, rAux.numberFieldAsBoolean("AuxFuelCtl", 32));
        mdlAuxFuelEGR = track(mdlAuxFuelEGR, rAux.numberFieldAsBoolean("AuxFuelCtl", 16));
        mdlAuxFuelIdleSw = track(mdlAuxFuelIdleSw, rAux.numberFieldAsBoolean("AuxFuelCtl", 8));
        mdlAuxFuelAlways = track(mdlAuxFuelAlways, rAux.numberFieldAsBoolean("AuxFuelCtl", 64));
        mdlAuxFuelDelayMills = track(mdlAuxFuelDelayMills, rAux.numberFieldAsString("AuxFuelDelayMillis"));
        // AuxFuelScale is the only numeric field built with an extra argument, here 1.
        mdlAuxInjScale = track(mdlAuxInjScale, rAux.numberFieldAsString("AuxFuelScale", 1));
        mdlAuxInjDeadtime = track(mdlAuxInjDeadtime, rAux.numberFieldAsString("AuxDeadTimeAdj"));
    }

    @Override
    protected boolean isCompatibleWith(final Map recordMap) {
        // Really, all we need to make this view work is an AuxV1/V2 record.
        return RecordSet.containsAnyRecordId(ECMLinkRecordAdapter.AUX_V1V2RECORD_IDS, recordMap);
    }

    /**
     * Tests the given map for every record the model reads: the aux group for initAndTrackModels,
     * plus record 11, FPS and EGR, which the constructor dereferences.
     */
    public static boolean canDisplay(final Map recordMap) {
        return (RecordSet.containsAnyRecordId(ECMLinkRecordAdapter.AUX_V1V2RECORD_IDS, recordMap)
                && RecordSet.containsRecordId(11, recordMap)
                && RecordSet.containsAnyRecordId(ECMLinkRecordAdapter.FPS_V3V4RECORD_IDS, recordMap)
                && RecordSet.containsAnyRecordId(ECMLinkRecordAdapter.EGR_V1V2RECORD_IDS, recordMap));
    }
}
