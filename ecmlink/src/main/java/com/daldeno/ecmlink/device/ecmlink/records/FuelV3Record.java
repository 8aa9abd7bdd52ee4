/*
 * Describes fuel record 46, where the V1 Float8 dead-time field is replaced by a global and four
 * per-cylinder SignedInt16 dead-time fields, each limited to -1000 to 2000. The inherited
 * all-cylinder dead-time feature is bound to the global field, and each cylinder field gets its
 * own string feature. Subclasses use the two-argument constructor so they can register their own
 * field set instead of this one.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Scale256ListField;
import com.daldeno.ecmlink.device.records.SignedInt16Field;

/**
 * Config record class for the fuel data on a v3 ROM which includes:


 The fuel table (17 pulse width scalers).
 The Injector scaling field.

 The global and per-cylinder injector dead time adjustment trims

 *
 */
public class FuelV3Record extends FuelV1Record {

    public static final String GBL_INJ_DEADTIME_FIELD_NAME= "GblInjDeadTime";
    public static final String INJ_DEADTIME_CYL1_FIELD_NAME= "InjDeadTimeCyl1";
    public static final String INJ_DEADTIME_CYL2_FIELD_NAME= "InjDeadTimeCyl2";
    public static final String INJ_DEADTIME_CYL3_FIELD_NAME= "InjDeadTimeCyl3";
    public static final String INJ_DEADTIME_CYL4_FIELD_NAME= "InjDeadTimeCyl4";

    public static final String FEATURE_INJ_DEADTIME_CYL1 = "injDeadtimeCyl1Feature";
    public static final String FEATURE_INJ_DEADTIME_CYL2 = "injDeadtimeCyl2Feature";
    public static final String FEATURE_INJ_DEADTIME_CYL3 = "injDeadtimeCyl3Feature";
    public static final String FEATURE_INJ_DEADTIME_CYL4 = "injDeadtimeCyl4Feature";

    public FuelV3Record(int deviceAddress) {
        // Uses the FuelV1Record constructor that registers nothing, so the V1 InjDeadTime Float8
        // field is never added to this record.
        super(deviceAddress, 46);
        addField(FUEL_TABLE_FIELD_NAME, new Scale256ListField(10.0f, 80.0f, -50.0f, 17));
        addField(INJ_SCALE_FIELD_NAME, new FuelScaleField());
        addField(GBL_INJ_DEADTIME_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL1_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL2_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL3_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        addField(INJ_DEADTIME_CYL4_FIELD_NAME, new SignedInt16Field(-1000.0f, 2000.0f));
        // FEATURE_ALL_INJ_DEADTIME keeps its V1 name, but here it reads the global trim instead of
        // InjDeadTime.
        addFeature(FEATURE_ALL_INJ_DEADTIME, stringAccesor(GBL_INJ_DEADTIME_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL1, stringAccesor(INJ_DEADTIME_CYL1_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL2, stringAccesor(INJ_DEADTIME_CYL2_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL3, stringAccesor(INJ_DEADTIME_CYL3_FIELD_NAME));
        addFeature(FEATURE_INJ_DEADTIME_CYL4, stringAccesor(INJ_DEADTIME_CYL4_FIELD_NAME));
    }

    // allows subclasses with different recordIds to add their own fields.
    public FuelV3Record(int deviceAddress, int uniqueRecordId) {
        // Registers no fields, so the caller, such as FuelV4Record, must add every field and
        // feature itself.
        super(deviceAddress,uniqueRecordId);
    }

    public String getDescription() {
        return "Fuel data (V3)";
    }

}
