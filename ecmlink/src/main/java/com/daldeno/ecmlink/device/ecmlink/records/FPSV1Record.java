package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;

/**
 * FPS control record
 */
public class FPSV1Record extends ConfigRecord {
    /* The value that fields expressed in RPM starting with the precise RPM
     * must be divisible by */
    public final static int FPS_RPM_DIVISIBLE_BY = 50;

    /* The field name for the low rpm value */
    public final static String FPS_RPM_LO_FIELD_NAME = "FPSRPMLo";

    /* The field name for the high rpm value */
    public final static String FPS_RPM_HI_FIELD_NAME = "FPSRPMHi";

    /* The field name for the TPS value */
    public final static String FPS_TPS_FIELD_NAME = "FPSTPS";

    /* The field name for the vehicle speed value */
    public final static String FPS_SPEED_FIELD_NAME = "FPSSpeed";

    /* The field name for the knock retard value */
    public final static String FPS_KNOCK_FIELD_NAME = "FPSKnock";

    /* The field name for the control field */
    public final static String FPS_CTL_FIELD_NAME = "FPSCtl";

    /* The bit mask for the bit in the control field which enables the FPS */
    public final static int FPS_CONTROL_ENABLE_MASK = 1 << 0x7;

    /* Enables normal FPS operation, basically enabling Fps in gear */
    public final static int NORMAL_FPS_ENABLE_MASK = 1 << 0x6;

    /**
     * Construct a new FPSV1Record
     *
     * @param deviceId
     */
    protected FPSV1Record(int deviceId, int size) {
        // Lets subclasses such as V2 add their own fields in their own order.
        super(deviceId, size);
    }

    /**
     * Construct a new FPSV1Record
     *
     * @param deviceId
     */
    public FPSV1Record(int deviceId) {
        // The RPM limits are RPM32 fields, not the precise RPM fields used by V3, even though
        // FPS_RPM_DIVISIBLE_BY is declared here.
        super(deviceId, 14);

        addField(FPS_RPM_LO_FIELD_NAME,
                new RPM32Field());
        addField(FPS_RPM_HI_FIELD_NAME,
                new RPM32Field());

        addField(FPS_TPS_FIELD_NAME,
                new ThrottlePosField());

        addField(FPS_SPEED_FIELD_NAME,
                new SpeedField());

        addField(FPS_KNOCK_FIELD_NAME,
                new KnockRetardField());

        // The mask 0xC0 permits only bits 7 and 6, which are the enable and normal-operation
        // masks.
        addField(FPS_CTL_FIELD_NAME,
                new BitMaskField(0xC0));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "FPS control (V1)";
    }

}
