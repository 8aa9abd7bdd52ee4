/*
 * Extends the V1 RPM record. The inherited constructor adds the idle, launch and rev-limit fields
 * under version 8, and this constructor then appends a shift limit as a RawMPRField, a launch
 * speed as a SpeedField and the IdleFCOff RPM in 31.25-RPM steps.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

public class RPMV2Record extends RPMV1Record {

        public static final int SHIFT_LIMIT_RPM_DIVISIBLE_BY = 50;

        // fields
        public static final String SHIFT_LIMIT_MPR_FIELD_NAME = "ShiftMPR";
        public static final String LAUNCH_SPEED_FIELD_NAME = "LaunchSpeed";
        public static final String IDLE_FC_OFF_FIELD_NAME = "IdleFCOff";

        public RPMV2Record(int size) {
            super(size, 8);

            addField(SHIFT_LIMIT_MPR_FIELD_NAME, new RawMPRField());
            addField(LAUNCH_SPEED_FIELD_NAME, new SpeedField());
            addField(IDLE_FC_OFF_FIELD_NAME, new RPM32Field());
        }

        @Override
        public String getDescription() {
            return "RPM settings (V2)";
        }
}
