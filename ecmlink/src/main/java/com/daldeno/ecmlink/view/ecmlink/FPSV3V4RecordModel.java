/*
 * Exposes the version 3 and 4 fuel pressure solenoid record as value models for the settings UI.
 * initAndTrackModels looks up the record under FPS_V3V4RECORD_IDS, splits four flags out of the
 * FPSCtl bit field, and wraps each threshold field as a string or integer model that is passed to
 * track. Speed, coolant and boost models get a UnitsHelper filter before tracking. The coolant and
 * boost pairs are built only when the record has an FPSCoolLo field. canDisplay and
 * isCompatibleWith apply the same test: any of those record IDs present in the map.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

/**
 * Fuel pressure solenoid settings
 */
class FPSV3V4RecordModel extends RecordModel {
    /**
     * Backed by single bits of FPSCtl: 0x80 enable, 0x40 normal, 0x20 disable on clutch, 0x10
     * disable on rev.
     */
    ValueModel mdlEnable;
    ValueModel mdlNormal;
    ValueModel mdlDisableOnClutch;
    ValueModel mdlDisableOnRev;
    ValueModelPlug mdlRPMLo;
    ValueModelPlug mdlRPMHi;
    ValueModelPlug mdlLoadFactorLo;
    ValueModelPlug mdlLoadFactorHi;
    ValueModelPlug mdlTPSLo;
    ValueModelPlug mdlTPSHi;
    ValueModelPlug mdlKnckLo;
    ValueModelPlug mdlKnckHi;
    ValueModelPlug mdlSpdLo;
    ValueModelPlug mdlSpdHi;
    /**
     * Not assigned by initAndTrackModels when the record lacks FPSCoolLo, so these four and the
     * two boost models can be null.
     */
    ValueModelPlug mdlCoolLo;
    ValueModelPlug mdlCoolHi;
    ValueModelPlug mdlBoostLo;
    ValueModelPlug mdlBoostHi;
    ValueModelPlug mdlStateChangeMillis;

    FPSV3V4RecordModel(RecordSet rs) {
        initialize(rs);
    }

    protected void initAndTrackModels(Map recMap) {
        BaseRecord rec = RecordSet.getRecord
            (ECMLinkRecordAdapter.FPS_V3V4RECORD_IDS, recMap);
        // Each bit is read as its own boolean model from the same FPSCtl field, so the four flags
        // edit separate bits of one number.
        mdlEnable = track(mdlEnable, rec.numberFieldAsBoolean("FPSCtl", 0x80));
        mdlNormal = track(mdlNormal, rec.numberFieldAsBoolean("FPSCtl", 0x40));
        mdlDisableOnClutch = track(mdlDisableOnClutch, rec.numberFieldAsBoolean
            ("FPSCtl", 0x20));
        mdlDisableOnRev = track(mdlDisableOnRev, rec.numberFieldAsBoolean
            ("FPSCtl", 0x10));

        mdlRPMLo = track(mdlRPMLo, rec.numberFieldAsIntegerString
            ("FPSPrecRPMLo", 50));
        mdlRPMHi = track(mdlRPMHi, rec.numberFieldAsIntegerString
            ("FPSPrecRPMHi", 50));
        mdlLoadFactorLo = track(mdlLoadFactorLo, rec.numberFieldAsString
            ("FPSTBAVPRLo", 1));
        mdlLoadFactorHi = track(mdlLoadFactorHi, rec.numberFieldAsString
            ("FPSTBAVPRHi", 1));
        mdlTPSLo = track(mdlTPSLo, rec.numberFieldAsString("FPSTPSLo"));
        mdlTPSHi = track(mdlTPSHi, rec.numberFieldAsString("FPSTPSHi"));

        // Translate speed fields
        mdlSpdLo = rec.numberFieldAsString("FPSSpeedLo");
        mdlSpdHi = rec.numberFieldAsString("FPSSpeedHi");
        // Each speed model gets the typeSpeedFromMPH unit filter before it is handed to track.
        UnitsHelper.installFilter(mdlSpdLo, "typeSpeedFromMPH");
        track(null, mdlSpdLo);
        UnitsHelper.installFilter(mdlSpdHi, "typeSpeedFromMPH");
        track(null, mdlSpdHi);

        mdlKnckLo = track(mdlKnckLo, rec.numberFieldAsString("FPSKnockLo"));
        mdlKnckHi = track(mdlKnckHi, rec.numberFieldAsString("FPSKnockHi"));

        // Coolant and boost fields are only present in some record versions.
        if (rec.getField("FPSCoolLo") != null) {
            // The presence of FPSCoolLo alone decides that FPSCoolHi and both boost fields are
            // read; temperature models use the typeTemperatureFromF filter and boost models the
            // typeAirPressureFromPSIA filter.
            mdlCoolLo = rec.numberFieldAsString("FPSCoolLo");
            mdlCoolHi = rec.numberFieldAsString("FPSCoolHi");
            UnitsHelper.installFilter(mdlCoolLo, "typeTemperatureFromF");
            track(null, mdlCoolLo);
            UnitsHelper.installFilter(mdlCoolHi, "typeTemperatureFromF");
            track(null, mdlCoolHi);

            mdlBoostLo = rec.numberFieldAsString("FPSBoostLo");
            mdlBoostHi = rec.numberFieldAsString("FPSBoostHi");
            UnitsHelper.installFilter(mdlBoostLo, "typeAirPressureFromPSIA");
            track(null, mdlBoostLo);
            UnitsHelper.installFilter(mdlBoostHi, "typeAirPressureFromPSIA");
            track(null, mdlBoostHi);
        }

        // Read as an integer model, unlike the threshold fields above, which are all string
        // models.
        mdlStateChangeMillis = track(mdlStateChangeMillis, rec.numberFieldAsInteger
            ("FPSStateMillis", 5));
    }

    // Displayable only if at least one of the applicable record IDs is in the map.
    public static boolean canDisplay(Map recMap) {
        return (RecordSet.containsAnyRecordId
            (ECMLinkRecordAdapter.FPS_V3V4RECORD_IDS, recMap));
    }

    /**
     * Compatibility uses the same record-ID test as canDisplay, so a map that can be shown is
     * always treated as compatible.
     */
    protected boolean isCompatibleWith(Map recMap) {
        return canDisplay(recMap);
    }
}
