package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * FPS Record (fourth version)
 */
public class FPSV4Record extends FPSV3Record {
    /* The field name for the low engine coolant temp value */
    public final static String FPS_COOL_LO_FIELD_NAME = "FPSCoolLo";
    /* The field name for the high engine coolant temp value */
    public final static String FPS_COOL_HI_FIELD_NAME = "FPSCoolHi";
    /* The field name for the low boost pressure */
    public final static String FPS_BOOST_LO_FIELD_NAME = "FPSBoostLo";
    /* The field name for the high boost pressure */
    public final static String FPS_BOOST_HI_FIELD_NAME = "FPSBoostHi";

    /**
     * Construct a new FPSV4Record
     *
     * @param deviceId
     */
    public FPSV4Record(int deviceId) {
        // The coolant and boost pairs are placed between the knock pair and the timer, so the full
        // list is rebuilt rather than appended to V3's.
        super(deviceId, 52);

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

        addField(FPS_COOL_LO_FIELD_NAME,
                new OBDCoolantTempField());
        addField(FPS_COOL_HI_FIELD_NAME,
                new OBDCoolantTempField());

        // 0.459375 per raw step; 255 steps are about 117.14, held to the 117.1 maximum.
        addField(FPS_BOOST_LO_FIELD_NAME,
                new Float8Field(0.459375f, 0, 117.1f, 0));
        addField(FPS_BOOST_HI_FIELD_NAME,
                new Float8Field(0.459375f, 0, 117.1f, 0));

        addField(FPS_STATE_CHANGE_MILLIS_FIELD_NAME,
                new Float8Field(5.0f, 0, 1275, 0));

        addField(FPS_CTL_FIELD_NAME,
                new BitMaskField(0xF0));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "FPS control (V4)";
    }

}
