/*
 * Defines the V1 aux control record: bit-mask control bytes for MAPS and aux fuel, a fuel delay, a
 * fuel scale and a dead-time adjustment, registered under public name constants. The protected
 * (def, size) constructor adds no fields, so a subclass such as AuxV2Record registers its own full
 * set.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

/**
 * MAPS and AuxFuel settings.
 */
public class AuxV1Record extends ConfigRecord {
    /**
     * These are flags of the AuxMapsCtl byte. The field's mask of 0xF0 admits exactly these four
     * bits.
     */
    public final static String AUX_MAPS_CTL_FIELD_NAME = "AuxMapsCtl";
    public final static int AUX_MAPS_ENABLE_MASK      = 0x80;
    public final static int AUX_MAPS_FPS_ENABLE_MASK  = 0x40;
    public final static int AUX_MAPS_EGR_ENABLE_MASK  = 0x20;
    public final static int AUX_MAPS_IDLESW_ENABLE_MASK = 0x10;

    /**
     * These are flags of the AuxFuelCtl byte. The field's mask of 0xF8 covers exactly these five
     * bits.
     */
    public final static String AUX_FUEL_CTL_FIELD_NAME = "AuxFuelCtl";
    public final static int AUX_FUEL_ENABLE_MASK      = 0x80;
    public final static int AUX_FUEL_ALWAYS_MASK      = 0x40;
    public final static int AUX_FUEL_FPS_ENABLE_MASK  = 0x20;
    public final static int AUX_FUEL_EGR_ENABLE_MASK  = 0x10;
    public final static int AUX_FUEL_IDLESW_ENABLE_MASK = 0x08;

    public final static String AUX_FUEL_DELAY_MILLIS_FIELD_NAME = "AuxFuelDelayMillis";
    public final static String AUX_FUEL_SCALE_FIELD_NAME = "AuxFuelScale";
    public final static String AUX_DEADTIME_ADJ_FIELD_NAME = "AuxDeadTimeAdj";

    protected AuxV1Record(int def, int size) {
        super(def, size);
    }

    public AuxV1Record(int def) {
        super(def, 37);
        addField(AUX_MAPS_CTL_FIELD_NAME, new BitMaskField(0xF0));
        addField(AUX_FUEL_CTL_FIELD_NAME, new BitMaskField(0xF8));
        // The arguments 5 and 1275 are consistent with each other: 255 raw steps of 5 reach 1275.
        addField(AUX_FUEL_DELAY_MILLIS_FIELD_NAME, new Float8Field(5.0f, 0, 1275.0f, 0));
        addField(AUX_FUEL_SCALE_FIELD_NAME, new FuelScaleField());
        addField(AUX_DEADTIME_ADJ_FIELD_NAME, new SignedInt8Field(15.0f, -675.0f, 1500.0f));
    }

    public String getDescription() {
        return ("Aux control (V1)");
    }
}
