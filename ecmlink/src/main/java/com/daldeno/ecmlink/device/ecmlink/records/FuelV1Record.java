package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale256ListField;

/**
 * Config record class for the fuel data which includes:

The fuel table (17 pulse width scalars).

The Injector Scalar field.

The Injector Dead Time field.

 *
 */
public class FuelV1Record extends ConfigRecord {
	
    public static final String FUEL_TABLE_FIELD_NAME= "FuelTable";
    public static final String INJ_SCALE_FIELD_NAME= "InjScale";
    public static final String INJ_DEADTIME_FIELD_NAME= "InjDeadTime";

    public static final String FEATURE_ALL_INJ_DEADTIME= "allInjDeadTimeFeature";
	
    public FuelV1Record(int deviceAddress) {
        super(deviceAddress, 1);
        // Seventeen fuel table entries, each limited to the 10 to 80 range.
        addField(FUEL_TABLE_FIELD_NAME, new Scale256ListField(10.0f, 80.0f, -50.0f, 17));
        addField(INJ_SCALE_FIELD_NAME, new FuelScaleField());
        // Dead time steps by 15 per raw count, within 0 to 1500.
        addField(INJ_DEADTIME_FIELD_NAME, new Float8Field(15.0f, 0.0f, 1500.0f, 0.0f));
        // The all-injector dead time feature points at the single dead time field here; V3 and
        // later point it at the global trim instead.
        addFeature(FEATURE_ALL_INJ_DEADTIME, stringAccesor(INJ_DEADTIME_FIELD_NAME));
    }

    // allows subclasses with different recordIds to add their own fields.
    public FuelV1Record(int deviceAddress, int uniqueDeviceId) {
        super(deviceAddress, uniqueDeviceId);
    }

    public String getDescription() {
        return "Fuel data (V1)";
    }

}
