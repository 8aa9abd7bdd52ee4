package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale256ListField;

/**
 * Config record class for the fuel data on a v2 ROM which includes:

	The fuel table (17 pulse width scalers).
	The Injector scaling field.

	The Injector Dead Time field.

 *
 */
public class FuelV2Record extends FuelV1Record {
	


	

    public FuelV2Record(int deviceAddress) {
        // Record id 25; the field set is the same as V1, so it is added again because the base
        // constructor used here adds none.
        super(deviceAddress, 25);
        addField(FUEL_TABLE_FIELD_NAME, new Scale256ListField(10.0f, 80.0f, -50.0f, 17));
        addField(INJ_SCALE_FIELD_NAME, new FuelScaleField());
        addField(INJ_DEADTIME_FIELD_NAME, new Float8Field(15.0f, 0.0f, 1500.0f, 0.0f));
        addFeature(FEATURE_ALL_INJ_DEADTIME, stringAccesor(INJ_DEADTIME_FIELD_NAME));
    }

    public String getDescription() {
        return "Fuel data (V2)";
    }

}
