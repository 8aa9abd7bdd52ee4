/*
 * Defines the anti-lag config record by registering seven named fields in a fixed order. Each
 * field uses its own scaling field type, and callers look fields up through the public name
 * constants.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Scale128Field;

/**
 * Anti-lag system (ALS) settings.
 */
public class ALSV1Record extends ConfigRecord {

    public static final int ALS_RPM_DIVISIBLE_BY = 50;

    public static final String ALS_BITS_FIELD_NAME = "ALSBits";
    public static final String ALS_IGN_DELAY_FIELD_NAME = "ALSIgnDelay";
    public static final String ALS_FUELTRIM_FIELD_NAME = "ALSFT";
    public static final String ALS_RPM_FIELD_NAME = "ALSRPMs32";
    public static final String ALS_HI_SPEED_FIELD_NAME = "ALSHiSpd";
    public static final String ALS_LO_SPEED_FIELD_NAME = "ALSLoSpd";
    public static final String ALS_TPS_FIELD_NAME = "ALSTPS";

    /**
     * These are bits within the ALSBits field. Its BitMaskField(0x03) covers exactly these two.
     */
    public final static int ALS_ENABLE_MASK       = 0x01;
    public final static int ALS_USE_CLUTCH_MASK   = 0x02;

    public ALSV1Record(int def) {
        super(def, 7);
        addField(ALS_BITS_FIELD_NAME, new BitMaskField(0x03));
        addField(ALS_IGN_DELAY_FIELD_NAME, new ALSIgnDelayField());
        addField(ALS_FUELTRIM_FIELD_NAME, new Scale128Field(50.0f, 150.0f, -100.0f));
        addField(ALS_RPM_FIELD_NAME, new RPM32Field());
        addField(ALS_HI_SPEED_FIELD_NAME, new SpeedField());
        addField(ALS_LO_SPEED_FIELD_NAME, new SpeedField());
        addField(ALS_TPS_FIELD_NAME, new ThrottlePosField());
    }

    public String getDescription() {
        return ("Antilag (V1)");
    }

}
