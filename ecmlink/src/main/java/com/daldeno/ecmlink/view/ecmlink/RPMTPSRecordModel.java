/*
 * Builds value models for RPM and throttle settings from the records in a record map, for display
 * in the settings UI. initAndTrackModels always tracks the idle, launch and rev-limit fields from
 * the RPM control record. When the map contains record id 8, it also tracks shift, speed and coast
 * fields, the shiftRPMCtl feature from the misc bits record, and throttle fields from record 11.
 * The doingPersistedCreate and doingVolatileCreate flags decide whether the record-11 object is
 * kept as the persisted or the volatile copy. isCompatibleWith checks a later map against the
 * layout this model already chose, while the static canDisplay accepts either layout.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkRecordAdapter;
import com.daldeno.ecmlink.device.ecmlink.records.TPSV1Record;
import com.daldeno.ecmlink.device.records.BaseRecord;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.jgoodies.binding.value.ValueModel;

import java.util.Map;

public class RPMTPSRecordModel extends RecordModel {
    ValueModel mdlIdleRPM;
    ValueModel mdlLaunchRPM;
    ValueModel mdlRevRPM;
    ValueModel mdlClutchEnable;
    ValueModel mdlClutchRev;
    ValueModelPlug mdlCoastFC;
    ValueModelPlug mdlTPSOffset;
    ValueModelPlug mdlTPSScale;
    ValueModelPlug mdlDisableSpd;
    ValueModel mdlEnableTPS;
    ValueModel mdlEnableIdleSw;
    ValueModel mdlDisableMoving;
    ValueModel mdlSimulate;
    /**
     * Set true as soon as any processed map contains record id 8; nothing here resets it to false.
     */
    boolean v2RPMInd;
    TPSV1Record persistedTPSRecord;
    TPSV1Record volatileTPSRecord;

    RPMTPSRecordModel(RecordSet recordSet) {
        initialize(recordSet);
    }

    boolean isV2RPM() {
        return v2RPMInd;
    }

    public TPSV1Record getVolatileTPSRecord() {
        return volatileTPSRecord;
    }

    public TPSV1Record getPersistedTPSRecord() {
        return persistedTPSRecord;
    }

    @Override
    protected void initAndTrackModels(Map map) {
        BaseRecord rpmRecord;
        BaseRecord tpsRecord;
        BaseRecord mbitsRecord;
        // record id 8 is the V2 RPM control record
        if (RecordSet.containsRecordId(8, map)) {
            v2RPMInd = true;
        }
        rpmRecord = RecordSet.getRecord(ECMLinkRecordAdapter.RPM_CONTROL_RECORD_IDS, map);
        ValueModelPlug mdlNumberString = rpmRecord.numberFieldAsInteger("idleRPMMin", 10);
        // Passes the previously tracked model along with the new plug, and stores the returned
        // model back in the same field.
        mdlIdleRPM = track(mdlIdleRPM, mdlNumberString);
        mdlLaunchRPM = track(mdlLaunchRPM, rpmRecord.numberFieldAsInteger("launchMPR", 50));
        mdlRevRPM = track(mdlRevRPM, rpmRecord.numberFieldAsInteger("revLimitMPR", 50));
        if (v2RPMInd) {
            mdlCoastFC = track(mdlCoastFC, rpmRecord.numberFieldAsIntegerString("IdleFCOff", 10));
            // Built and given its unit filter before it is handed to track, so the tracked model
            // already shows speed in the selected units.
            mdlDisableSpd = rpmRecord.numberFieldAsString("LaunchSpeed");
            UnitsHelper.installFilter(mdlDisableSpd, "typeSpeedFromMPH");
            // Passes null instead of the old model and ignores the return value, so the field
            // keeps the plug built above.
            track(null, mdlDisableSpd);
            mdlClutchRev = track(mdlClutchRev, rpmRecord.numberFieldAsInteger("ShiftMPR", 50));

            mbitsRecord = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, map);
            mdlClutchEnable = track(mdlClutchEnable, mbitsRecord.getFeaturePlug("shiftRPMCtl"));

            // Record 11 must be a TPSV1Record, because the cast below depends on it.
            tpsRecord = RecordSet.getRecord(11, map);
            if (doingPersistedCreate) {
                persistedTPSRecord = (TPSV1Record)tpsRecord;
            }
            else if (doingVolatileCreate) {
                volatileTPSRecord = (TPSV1Record)tpsRecord;
            }
            // Four flags are read from the one TPSCtl field with masks 8, 2, 4 and 1. Only the
            // idle-switch flag, mask 2, passes the extra true argument.
            mdlEnableTPS = track(mdlEnableTPS, tpsRecord.numberFieldAsBoolean("TPSCtl", 8));
            mdlTPSOffset = track(mdlTPSOffset, tpsRecord.numberFieldAsString("TPSOffset"));
            mdlTPSScale = track(mdlTPSScale, tpsRecord.numberFieldAsString("TPSScale"));
            mdlEnableIdleSw = track(mdlEnableIdleSw, tpsRecord.numberFieldAsBoolean("TPSCtl", 2, true));
            mdlDisableMoving = track(mdlDisableMoving, tpsRecord.numberFieldAsBoolean("TPSCtl", 4));
            mdlSimulate = track(mdlSimulate, tpsRecord.numberFieldAsBoolean("TPSCtl", 1));
        }
    }

    /**
     * Applies the rule for the layout this model already chose. A V2 model needs ids 8 and 11 plus
     * the shiftRPMCtl feature. A non-V2 model needs only id 4, so a map with 8 and 11 but no id 4
     * is rejected by a non-V2 model.
     */
    @Override
    protected boolean isCompatibleWith(Map map) {
        final boolean hasRPM;
        final boolean hasV2RPM;
        final boolean hasTPSV1;
        final boolean hasShiftRPMCtl;
        BaseRecord recordDeviceRecord;

        hasRPM = RecordSet.containsRecordId(4, map);
        hasV2RPM = RecordSet.containsRecordId(8, map);
        hasTPSV1 = RecordSet.containsRecordId(11, map);
        recordDeviceRecord = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, map);
        // A map without a misc bits record counts as lacking the feature, rather than failing on a
        // null record.
        hasShiftRPMCtl = recordDeviceRecord != null && recordDeviceRecord.hasFeature("shiftRPMCtl");
        return isV2RPM() ? hasV2RPM && hasTPSV1 && hasShiftRPMCtl : hasRPM;
    }

    /**
     * Accepts a map that supports either layout: id 4 on its own, or ids 8 and 11 together with
     * the shiftRPMCtl feature.
     */
    public static boolean canDisplay(Map map) {
        final boolean hasRPM;
        final boolean hasV2RPM;
        final boolean hasTPSV1;
        final boolean hasShiftRPMCtl;
        BaseRecord recordDeviceRecord;

        hasRPM = RecordSet.containsRecordId(4, map);
        hasV2RPM = RecordSet.containsRecordId(8, map);
        hasTPSV1 = RecordSet.containsRecordId(11, map);
        recordDeviceRecord = RecordSet.getRecord(ECMLinkRecordAdapter.MISC_BITS_RECORD_IDS, map);
        hasShiftRPMCtl = recordDeviceRecord != null && recordDeviceRecord.hasFeature("shiftRPMCtl");
        boolean display = hasRPM || (hasV2RPM && hasTPSV1 && hasShiftRPMCtl);
        return display;
    }
}
