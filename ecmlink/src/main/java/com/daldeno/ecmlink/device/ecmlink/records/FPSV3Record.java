package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * FPS Record (third version)
 */
public class FPSV3Record extends ConfigRecord {
    /* The value that fields expressed in RPM starting with the precise RPM
     * must be divisible by */
    public final static int FPS_RPM_DIVISIBLE_BY = 50;
    /* The field name for the low rpm value */
    public final static String FPS_RPM_LO_FIELD_NAME = "FPSPrecRPMLo";
    /* The field name for the high rpm value */
    public final static String FPS_RPM_HI_FIELD_NAME = "FPSPrecRPMHi";
    /* The field name for the low load factor value */
    public final static String FPS_LOADFACTOR_LO_FIELD_NAME = "FPSTBAVPRLo";
    /* The field name for the high load factor value */
    public final static String FPS_LOADFACTOR_HI_FIELD_NAME = "FPSTBAVPRHi";
    /* The field name for the low throttle position value */
    public final static String FPS_TPS_LO_FIELD_NAME = "FPSTPSLo";
    /* The field name for the high throttle position value */
    public final static String FPS_TPS_HI_FIELD_NAME = "FPSTPSHi";
    /* The field name for the low vehicle speed value */
    public final static String FPS_SPEED_LO_FIELD_NAME = "FPSSpeedLo";
    /* The field name for the high vehicle speed value */
    public final static String FPS_SPEED_HI_FIELD_NAME = "FPSSpeedHi";
    /* The field name for the low knock retard value */
    public final static String FPS_KNOCK_LO_FIELD_NAME = "FPSKnockLo";
    /* The field name for the high knock retard value */
    public final static String FPS_KNOCK_HI_FIELD_NAME = "FPSKnockHi";
    /* The name of the field which controls how long we must stay within
     * limits before we transition to the on state */
    public final static String FPS_STATE_CHANGE_MILLIS_FIELD_NAME =
            "FPSStateMillis";
    /* The field name for the control field */
    public final static String FPS_CTL_FIELD_NAME = "FPSCtl";
    /* The bit mask for the bit in the control field which enables the FPS */
    public final static int FPS_CONTROL_ENABLE_MASK = 1 << 0x7;
    /* Enables normal FPS operation, basically enabling Fps in gear */
    public final static int NORMAL_FPS_ENABLE_MASK = 1 << 0x6;
    /* Controls if FPS should be disable on clutch cut, used for rev matching */
    public final static int CLUTCHCUT_FPS_DISABLE_MASK = 1 << 0x5;
    /* Controls if FPS is disabled at rev limit */
    public final static int REVLIMIT_FPS_DISABLE_MASK = 1 << 0x4;

    /**
     * Construct a new FPSV3Record
     *
     * @param deviceId
     */
    protected FPSV3Record(int deviceId, int size) {
        // FPSV3 stands alone rather than extending V1 or V2, so its field names differ (for
        // example FPSPrecRPMLo) and it has no ignition adjust field.
        super(deviceId, size);
    }

    /**
     * Construct a new FPSV3Record
     *
     * @param deviceId
     */
    public FPSV3Record(int deviceId) {
        // Each low/high pair is added low first; keep this order, since the layout follows the
        // order in which fields are added.
        super(deviceId, 36);

        addField(FPS_RPM_LO_FIELD_NAME,
                new PreciseRPMField());
        addField(FPS_RPM_HI_FIELD_NAME,
                new PreciseRPMField());

        addField(FPS_LOADFACTOR_LO_FIELD_NAME,
                new LoadFactorField());
        addField(FPS_LOADFACTOR_HI_FIELD_NAME,
                new LoadFactorField());

        addField(FPS_TPS_LO_FIELD_NAME,
                new ThrottlePosField());
        addField(FPS_TPS_HI_FIELD_NAME,
                new ThrottlePosField());

        addField(FPS_SPEED_LO_FIELD_NAME,
                new SpeedField());
        addField(FPS_SPEED_HI_FIELD_NAME,
                new SpeedField());

        addField(FPS_KNOCK_LO_FIELD_NAME,
                new KnockRetardField());
        addField(FPS_KNOCK_HI_FIELD_NAME,
                new KnockRetardField());

        // Raw steps of 5 ms give 0 to 1275 ms.
        addField(FPS_STATE_CHANGE_MILLIS_FIELD_NAME,
                new Float8Field(5.0f, 0, 1275, 0));

        // The mask 0xF0 allows the four control bits 7 to 4 defined above.
        addField(FPS_CTL_FIELD_NAME,
                new BitMaskField(0xF0));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "FPS control (V3)";
    }

}
