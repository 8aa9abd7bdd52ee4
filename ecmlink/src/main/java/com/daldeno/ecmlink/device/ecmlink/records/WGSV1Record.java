/*
 * WGS control config record, version 0x32. It holds a target table and a base duty table, both
 * built with 0x33, plus zero and full points on the same scale as the target and a control byte of
 * four flags.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Float8ListField;

public class WGSV1Record extends ConfigRecord {

        // fields
        public static final String WGS_TARGET_TABLE_FIELD_NAME = "WGSTarget";
        public static final String WGS_BASE_TABLE_FIELD_NAME = "WGSBase";
        public static final String WGS_ZERO_PNT_FIELD_NAME = "WGSZeroPnt";
        public static final String WGS_FULL_PNT_FIELD_NAME = "WGSFullPnt";
        public static final String WGS_CTL_FIELD_NAME = "WGSCtl";

        // masks
        public static final int WGS_CONTROL_ENABLE_MASK = 0x80;
        public static final int WGS_LOCK_IN_FIRST_MASK = 0x40;
        public static final int WGS_USE_LATESTSPEED_MASK = 0x20;
        public static final int WGS_DISABLE_ERROR_CORRECTION_MASK = 0x10;

        /**
         * Registers no fields, which leaves the whole layout to the caller that supplies its own
         * version. The public constructor does not chain to this one.
         */
        protected WGSV1Record(int size, int defaultVersion) {
            super(size, defaultVersion);
        }

        public WGSV1Record(int size) {
            super(size, 0x32);

            // At 0.459375 per raw bit, 117.1 corresponds to a raw value of about 254.9, and one
            // byte tops out at 255 * 0.459375 = 117.14. The zero and full points below use the
            // same scale and range.
            addField(WGS_TARGET_TABLE_FIELD_NAME, new Float8ListField(0.459375f, 0.0f, 117.1f, 0, 0x33));
            addField(WGS_BASE_TABLE_FIELD_NAME, new BaseDutyCilpListField(0.0f, 100.0f, 0x33));
            addField(WGS_ZERO_PNT_FIELD_NAME, new Float8Field(0.459375f, 0.0f, 117.1f, 0));
            addField(WGS_FULL_PNT_FIELD_NAME, new Float8Field(0.459375f, 0.0f, 117.1f, 0));
            // The four flags OR to 0x80 | 0x40 | 0x20 | 0x10 = 0xf0, the high four bits of the
            // byte, so no low bit is part of the mask.
            addField(WGS_CTL_FIELD_NAME, new BitMaskField(WGS_CONTROL_ENABLE_MASK | WGS_LOCK_IN_FIRST_MASK | WGS_USE_LATESTSPEED_MASK | WGS_DISABLE_ERROR_CORRECTION_MASK));
        }

        @Override
        public String getDescription() {
            return "WGS control (V1)";
        }
}
