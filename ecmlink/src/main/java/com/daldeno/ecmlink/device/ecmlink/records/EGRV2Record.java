package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * EGR record version 2; it uses the size-only parent constructor and re-adds every field so that
 * the coolant and boost pairs fall before the timer and control fields.
 */
public class EGRV2Record extends EGRV1Record {
    /* The field name for the low engine coolant temp value */
    public final static String EGR_COOL_LO_FIELD_NAME = "EGRCoolLo";

    /* The field name for the high engine coolant temp value */
    public final static String EGR_COOL_HI_FIELD_NAME = "EGRCoolHi";

    /* The field name for the low boost pressure */
    public final static String EGR_BOOST_LO_FIELD_NAME = "EGRBoostLo";

    /* The field name for the high boost pressure */
    public final static String EGR_BOOST_HI_FIELD_NAME = "EGRBoostHi";

    /**
     * Construct a new EGRV2Record
     *
     * @param deviceId
     */
    public EGRV2Record(int deviceId) {
        // The size passed up is 53, compared with 35 for V1.
        super(deviceId, 53);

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

        addField(EGR_COOL_LO_FIELD_NAME,
                new OBDCoolantTempField());
        addField(EGR_COOL_HI_FIELD_NAME,
                new OBDCoolantTempField());

        // Boost uses 0.459375 per raw step, so 255 steps give about 117.14, which the 117.1
        // maximum caps just below.
        addField(EGR_BOOST_LO_FIELD_NAME,
                new Float8Field(0.459375f, 0, 117.1f, 0));
        addField(EGR_BOOST_HI_FIELD_NAME,
                new Float8Field(0.459375f, 0, 117.1f, 0));

        addField(EGR_STATE_CHANGE_MILLIS_FIELD_NAME,
                new Float8Field(5.0f, 0, 1275, 0));

        addField(EGR_CTL_FIELD_NAME,
                new BitMaskField(0xF8));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "EGR control (V2)";
    }

}
