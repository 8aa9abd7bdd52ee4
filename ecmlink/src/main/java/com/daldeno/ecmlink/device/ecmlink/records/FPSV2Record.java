package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.Centered128Field;

/**
 * FPS Record (second version)
 */
public class FPSV2Record extends FPSV1Record {

    /* The field name for the IGN adjust value */
    public final static String FPS_IGN_ADJ_FIELD_NAME = "FPSIgnAdj";

    /**
     * Construct a new FPSV2Record
     *
     * @param deviceId
     */
    public FPSV2Record(int deviceId) {
        // Every field is re-added so that the ignition adjust field can be appended after the
        // control field.
        super(deviceId, 18);

        addField(FPS_RPM_LO_FIELD_NAME,
                new RPM32Field());
        // The high limit uses the full RPM32 range with 2000 as its third argument, unlike the low
        // limit, which takes the defaults.
        addField(FPS_RPM_HI_FIELD_NAME,
                new RPM32Field(RPM32Field.MIN_RPM32, RPM32Field.MAX_RPM32,
                        2000f));

        addField(FPS_TPS_FIELD_NAME,
                new ThrottlePosField());

        addField(FPS_SPEED_FIELD_NAME,
                new SpeedField());

        addField(FPS_KNOCK_FIELD_NAME,
                new KnockRetardField());

        addField(FPS_CTL_FIELD_NAME,
                new BitMaskField(0xC0));

        // A centred field limited to -16 through 15.
        addField(FPS_IGN_ADJ_FIELD_NAME,
                new Centered128Field(-16, 15));
    }

    /**
     * Return a description of this record
     *
     * @return a short description
     */
    public String getDescription() {
        return "FPS control (V2)";
    }

}
