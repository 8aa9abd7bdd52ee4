/*
 * TPS adjustment config record, version 0x0b, with a signed 8-bit offset, a Scale128Field scale
 * and a control byte holding four flags.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Scale128Field;
import com.daldeno.ecmlink.device.records.SignedInt8Field;

public class TPSV1Record extends ConfigRecord {

        // fields
        public static final String TPS_OFFSET_FIELD_NAME = "TPSOffset";
        public static final String TPS_SCALE_FIELD_NAME = "TPSScale";
        public static final String TPS_CONTROL_FIELD_NAME = "TPSCtl";

        // masks
        public static final int FAKE_IDLE_SW_MASK = 0x01;
        public static final int IGN_IDLE_SW_MASK = 0x02;
        public static final int IGN_IDLE_SW_MOVING_MASK = 0x04;
        public static final int TPS_ADJUST_ENABLE_MASK = 0x08;

        public TPSV1Record(int size) {
            super(size, 0x0b);

            addField(TPS_OFFSET_FIELD_NAME, new SignedInt8Field(true));
            addField(TPS_SCALE_FIELD_NAME, new Scale128Field());
            // The mask is the OR of the four flag constants: 0x01 | 0x02 | 0x04 | 0x08 = 0x0f, so
            // only the low four bits are declared. A new flag must be added both as a constant and
            // here.
            addField(TPS_CONTROL_FIELD_NAME, new BitMaskField(FAKE_IDLE_SW_MASK | IGN_IDLE_SW_MASK | IGN_IDLE_SW_MOVING_MASK | TPS_ADJUST_ENABLE_MASK));
        }

        @Override
        public String getDescription() {
            return "TPS adjustment (V1)";
        }
}
