package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * EGR control record; the size-only constructor lets subclasses add their own full field list
 * without inheriting these fields.
 */
public class EGRV1Record extends ConfigRecord {

    /* The value that fields expressed in RPM starting with the precise RPM
     * must be divisible by */
    public final static int EGR_RPM_DIVISIBLE_BY = 50;

    /* The field name for the low rpm value */
    public final static String EGR_RPM_LO_FIELD_NAME = "EGRPrecRPMLo";

    /* The field name for the high rpm value */
    public final static String EGR_RPM_HI_FIELD_NAME = "EGRPrecRPMHi";

    /* The field name for the low load factor value */
    public final static String EGR_LOADFACTOR_LO_FIELD_NAME = "EGRTBAVPRLo";

    /* The field name for the high load factor value */
    public final static String EGR_LOADFACTOR_HI_FIELD_NAME = "EGRTBAVPRHi";

    /* The field name for the low throttle position value */
    public final static String EGR_TPS_LO_FIELD_NAME = "EGRTPSLo";

    /* The field name for the high throttle position value */
    public final static String EGR_TPS_HI_FIELD_NAME = "EGRTPSHi";

    /* The field name for the low vehicle speed value */
    public final static String EGR_SPEED_LO_FIELD_NAME = "EGRSpeedLo";

    /* The field name for the high vehicle speed value */
    public final static String EGR_SPEED_HI_FIELD_NAME = "EGRSpeedHi";

    /* The field name for the low knock retard value */
    public final static String EGR_KNOCK_LO_FIELD_NAME = "EGRKnockLo";

    /* The field name for the high knock retard value */
    public final static String EGR_KNOCK_HI_FIELD_NAME = "EGRKnockHi";

    /* The name of the field which controls how long we must stay within
     * limits before we transition to the on state */
    public final static String EGR_STATE_CHANGE_MILLIS_FIELD_NAME =
            "EGRStateMillis";

    /* The field name for the control field */
    public final static String EGR_CTL_FIELD_NAME = "EGRCtl";

    /* The bit mask for the bit in the control field which enables EGR */
    public final static int EGR_CONTROL_ENABLE_MASK = 1 << 0x7;

    /* Enables normal EGR operation, basically enabling EGR in gear */
    public final static int NORMAL_EGR_ENABLE_MASK = 1 << 0x6;

    /* Controls if EGR should be disable on clutch cut, used for rev matching */
    public final static int CLUTCHCUT_EGR_DISABLE_MASK = 1 << 0x5;

    /* Controls if EGR is disabled at rev limit */
    public final static int REVLIMIT_EGR_DISABLE_MASK = 1 << 0x4;

    /**
     * Construct a new EGRV1Record
     *
     * @param deviceId
     */
    protected EGRV1Record(int deviceId, int size) {
        super(deviceId, size);
    }

    /**
     * Construct a new EGRV1Record
     *
     * @param deviceId
     */
    public EGRV1Record(int deviceId) {
        // Fields are added in their layout order, so the pairs must stay in this sequence; 35 is
        // the size handed to ConfigRecord.
        super(deviceId, 35);

        addField(EGR_RPM_LO_FIELD_NAME,
                new PreciseRPMField());
        addField(EGR_RPM_HI_FIELD_NAME,
                new PreciseRPMField());

        addField(EGR_LOADFACTOR_LO_FIELD_NAME,
                new LoadFactorField());
        addField(EGR_LOADFACTOR_HI_FIELD_NAME,
                new LoadFactorField());

        addField(EGR_TPS_LO_FIELD_NAME,
                new ThrottlePosField());
        addField(EGR_TPS_HI_FIELD_NAME,
                new ThrottlePosField());

        addField(EGR_SPEED_LO_FIELD_NAME,
                new SpeedField());
        addField(EGR_SPEED_HI_FIELD_NAME,
                new SpeedField());

        addField(EGR_KNOCK_LO_FIELD_NAME,
                new KnockRetardField());
        addField(EGR_KNOCK_HI_FIELD_NAME,
                new KnockRetardField());

        // A scale of 5 means each raw step is 5 ms, so 255 raw steps reach the 1275 ms maximum.
        addField(EGR_STATE_CHANGE_MILLIS_FIELD_NAME,
                new Float8Field(5.0f, 0, 1275, 0));

        // The mask 0xF8 permits bits 7 to 3, which covers the four masks above, bits 7 to 4.
        addField(EGR_CTL_FIELD_NAME,
                new BitMaskField(0xF8));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "EGR control (V1)";
    }

}
