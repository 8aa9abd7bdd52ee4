/*
 * Builds fuel record 56 by calling the FuelV1Record constructor that registers nothing. It then
 * adds the V1 fuel table, injector scale and dead-time fields, plus a minimum IPW field. String
 * features are attached for dead time and minimum IPW.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale256ListField;
import com.daldeno.ecmlink.device.records.SignedInt16Field;

/**
 * Config record class for the fuel data in V1.2 ROM which includes:

	All V1 fuel parameters
	minIPW

 *
 */
public class FuelV1_2_Record extends FuelV1Record {
	
public static final String MIN_IPW_FIELD_NAME= "MinIPW";

public static final String FEATURE_MIN_IPW= "minIPW";
	

    public FuelV1_2_Record(int deviceAddress) {
        super(deviceAddress, 56);
        addField(FUEL_TABLE_FIELD_NAME, new Scale256ListField(10.0f, 80.0f, -50.0f, 17));
        addField(INJ_SCALE_FIELD_NAME, new FuelScaleField());
        addField(INJ_DEADTIME_FIELD_NAME, new Float8Field(15.0f, 0.0f, 1500.0f, 0.0f));
        // Minimum IPW accepts 840 to 4000, and FuelV4Record declares the same field and feature
        // name strings.
        addField(MIN_IPW_FIELD_NAME, new SignedInt16Field(840.0f,4000.0f));
        addFeature(FEATURE_ALL_INJ_DEADTIME, stringAccesor(INJ_DEADTIME_FIELD_NAME));
        addFeature(FEATURE_MIN_IPW,stringAccesor(MIN_IPW_FIELD_NAME));
    }

    @Override
    public String getDescription() {
        return "Fuel data (V1_2)";
    }

}
