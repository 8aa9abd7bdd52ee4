/*
 * Speed-density config record, version 42, holding a displacement adjustment and a VE table built
 * with 0x20d.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale200ListField;

public class SpeedDensityV1Record extends ConfigRecord {

        // fields
        public static final String DISPLACEMENT_FIELD_NAME = "DisplacementAdj";
        public static final String VE_TABLE_FIELD_NAME = "SDVETable";

        public SpeedDensityV1Record(int size) {
            super(size, 42);

            // At 0.0122 per raw bit, the 1.6 to 2.7 range maps to raw values of about 131 to 221,
            // well inside one byte.
            addField(DISPLACEMENT_FIELD_NAME, new Float8Field(0.0122f, 1.6f, 2.7f, 0));
            addField(VE_TABLE_FIELD_NAME, new Scale200ListField(0x20d));
        }

        @Override
        public String getDescription() {
            return "Speed Density (V1)";
        }
}
