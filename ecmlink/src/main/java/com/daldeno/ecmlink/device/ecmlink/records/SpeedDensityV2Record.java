/*
 * Version 0x2f of the speed-density record. It keeps the V1 displacement field, adds an SDCtl
 * control byte, and builds the VE table with 0x176 instead of 0x20d. The sdenable feature exposes
 * bit 0x80 of SDCtl as a boolean through booleanAccessor.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale200ListField;

public class SpeedDensityV2Record extends ConfigRecord {

        // fields
        public static final String DISPLACEMENT_FIELD_NAME = "DisplacementAdj";
        public static final String VE_TABLE_FIELD_NAME = "SDVETable";
        public static final String SD_CONTROL_FIELD_NAME = "SDCtl";

        // masks
        public static final int SD_ENABLE_MASK = 0x80;

        // features
        public static final String FEATURE_SD_ENABLE = "sdenable";

        public SpeedDensityV2Record(int size) {
            super(size, 0x2f);

            addField(DISPLACEMENT_FIELD_NAME, new Float8Field(0.0122f, 1.6f, 2.7f, 0));
            addField(SD_CONTROL_FIELD_NAME, new BitMaskField(SD_ENABLE_MASK));
            addField(VE_TABLE_FIELD_NAME, new Scale200ListField(0x176));

            // The feature passes the same SD_ENABLE_MASK that was given to the BitMaskField, so
            // the field mask and the accessor refer to the same bit.
            addFeature(FEATURE_SD_ENABLE, booleanAccessor(SD_CONTROL_FIELD_NAME, SD_ENABLE_MASK));
        }

        @Override
        public String getDescription() {
            return "Speed Density (V2)";
        }
}
