/*
 * Describes idle air clamp record 23, made of an enable bit-mask field, two ten-entry Float8
 * tables for the non-AC and AC clamp values, and an eight-entry Scale128 coolant adjustment table.
 * Only the enable bit is exposed as a feature, as a boolean read through mask 0x80.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8ListField;
import com.daldeno.ecmlink.device.records.Scale128ListField;

public class IdleAirClampV1Record extends ConfigRecord {

    public static final String AIR_CLAMP_BITS_FIELD_NAME= "AirClampBits";
    public static final String CLAMP_NON_AC_TABLE_FIELD_NAME= "ClampNonACTbl";
    public static final String CLAMP_AC_TABLE_FIELD_NAME= "ClampACTbl";
    public static final String CLAMP_COOL_ADJ_TABLE_FIELD_NAME= "ClampCoolAdjTbl";

    public static final int AIR_CLAMP_ENABLE_MASK= 0x80;

    public static final String FEATURE_AIR_CLAMP_ENABLE= "airClampEnable";

    public IdleAirClampV1Record(int deviceAddress) {
        super(deviceAddress, 23);

        addField(AIR_CLAMP_BITS_FIELD_NAME, new BitMaskField(AIR_CLAMP_ENABLE_MASK));

        // The two clamp tables are built with identical arguments but are separate field
        // instances.
        Float8ListField airFlowListField = new Float8ListField(2.0f, 0.0f, 510.0f, 0.0f,10);
        addField(CLAMP_NON_AC_TABLE_FIELD_NAME, airFlowListField);        
        addField(CLAMP_AC_TABLE_FIELD_NAME, new Float8ListField(2.0f, 0.0f, 510.0f, 0.0f,10));        
        addField(CLAMP_COOL_ADJ_TABLE_FIELD_NAME, new Scale128ListField(0,199,-100,8));        

        addFeature(FEATURE_AIR_CLAMP_ENABLE, booleanAccessor(AIR_CLAMP_BITS_FIELD_NAME, AIR_CLAMP_ENABLE_MASK));
    }

    public String getDescription() {
        return "Idle air clamp (V1)";
    }

}
