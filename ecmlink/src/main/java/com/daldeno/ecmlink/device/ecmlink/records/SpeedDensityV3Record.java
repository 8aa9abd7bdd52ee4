/*
 * Version 0x30 of the speed-density record. It is the V2 layout without the SDCtl control field or
 * the sdenable feature, and it keeps the 0x176 VE table and the displacement scaling of 0.0122 per
 * bit over 1.6 to 2.7.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale200ListField;

public class SpeedDensityV3Record extends ConfigRecord {

        // fields
        public static final String DISPLACEMENT_FIELD_NAME = "DisplacementAdj";
        public static final String VE_TABLE_FIELD_NAME = "SDVETable";

        public SpeedDensityV3Record(int size) {
            super(size, 0x30);

            addField(DISPLACEMENT_FIELD_NAME, new Float8Field(0.0122f, 1.6f, 2.7f, 0));
            addField(VE_TABLE_FIELD_NAME, new Scale200ListField(0x176));
        }

        @Override
        public String getDescription() {
            return "Speed Density (V3)";
        }
}
