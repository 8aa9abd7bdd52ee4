/*
 * Builds fuel record 55 from FuelV3Record's field-less constructor and re-registers every V3 field
 * and feature before adding minimum IPW. The V3 layout is therefore repeated here rather than
 * inherited, and any change to the V3 fields must be mirrored by hand in this constructor.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Scale256ListField;
import com.daldeno.ecmlink.device.records.SignedInt16Field;

/**
 * Config record class for the fuel data on a v4 ROM which includes:


 The fuel table (17 pulse width scalers).
 The Injector scaling field.

 The global and per-cylinder injector dead time adjustment trims

 IPW(Min)

 *
 */
public class FuelV4Record extends FuelV3Record {

    /**
     * These strings equal those in FuelV1_2_Record, so both records expose minimum IPW under the
     * same field and feature names.
     */
    public static final String MIN_IPW_FIELD_NAME= "MinIPW";
    public static final String FEATURE_MIN_IPW= "minIPW";

    public FuelV4Record(int deviceAddress) {
        super(deviceAddress, 55);
        addField(FUEL_TABLE_FIELD_NAME, new Scale256ListField(10.0f, 80.0f, -50.0f, 17));
        addField(INJ_SCALE_FIELD_NAME, new FuelScaleField());
        addField(GBL_INJ_DEADTIME_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL1_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL2_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL3_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL4_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        // Minimum IPW is registered last, after the dead-time trims, with the range 840 to 4000.
        addField(MIN_IPW_FIELD_NAME, new SignedInt16Field(840.0f, 4000.0f));
        addFeature(FEATURE_ALL_INJ_DEADTIME, stringAccesor(GBL_INJ_DEADTIME_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL1, stringAccesor(INJ_DEADTIME_CYL1_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL2, stringAccesor(INJ_DEADTIME_CYL2_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL3, stringAccesor(INJ_DEADTIME_CYL3_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL4, stringAccesor(INJ_DEADTIME_CYL4_FIELD_NAME));
        addFeature(FEATURE_MIN_IPW, stringAccesor(MIN_IPW_FIELD_NAME));
    }

    public String getDescription() {
        return "Fuel data (V4)";
    }

}
