/*
 * Extends the V1 aux record to a larger layout with two more MAPS flags and three more fields. It
 * calls the protected base constructor, which adds nothing, so it registers the five V1 fields
 * again itself before adding the new ones. Any change to the V1 field list must be repeated here.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

public class AuxV2Record extends AuxV1Record {
    public final static int AUX_MAPS_ETH_ENABLE_MASK = 0x08;
    public final static int AUX_MAPS_ETH_INTERP_MASK = 0x04;

    public final static String AUX_MAPS_E100_ADJ_FIELD_NAME = "AuxMapsE100Adj";
    public final static String AUX_MAPS_MIN_OCT_HZ_FIELD_NAME = "AuxMapsMinOctHz";
    public final static String AUX_MAPS_MAX_OCT_HZ_FIELD_NAME = "AuxMapsMaxOctHz";

    public AuxV2Record(int def) {
        super(def, 54);
        // The mask 0xFC is V1's four MAPS bits (0xF0) plus the 0x08 and 0x04 bits declared above.
        // Without the wider mask, those two flags could not be stored.
        addField(AUX_MAPS_CTL_FIELD_NAME, new BitMaskField(0xFC));
        addField(AUX_FUEL_CTL_FIELD_NAME, new BitMaskField(0xF8));
        addField(AUX_FUEL_DELAY_MILLIS_FIELD_NAME, new Float8Field(5.0f, 0, 1275.0f, 0));
        addField(AUX_FUEL_SCALE_FIELD_NAME, new FuelScaleField());
        addField(AUX_DEADTIME_ADJ_FIELD_NAME, new SignedInt8Field(15.0f, -675.0f, 1500.0f));
        addField(AUX_MAPS_E100_ADJ_FIELD_NAME, new Float8Field(0.78125f, 0, 99.0f, 0));
        addField(AUX_MAPS_MIN_OCT_HZ_FIELD_NAME, new Float8Field(1.0f, 50.0f, 150.0f, -50.0f));
        addField(AUX_MAPS_MAX_OCT_HZ_FIELD_NAME, new Float8Field(1.0f, 50.0f, 150.0f, -50.0f));
    }

    public String getDescription() {
        return ("Aux control (V2)");
    }

}
