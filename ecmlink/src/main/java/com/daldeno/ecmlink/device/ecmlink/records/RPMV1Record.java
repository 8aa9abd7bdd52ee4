/*
 * Config record that registers an idle RPM field in 7.8125-RPM steps and two RawMPRField entries
 * for launch and rev limit, each under its name constant. The protected constructor takes the
 * version, so a subclass can reuse these three fields and then append its own.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;

public class RPMV1Record extends ConfigRecord {

        public static final int IDLE_RPM_DIVISIBLE_BY = 10;
        public static final int LAUNCH_RPM_DIVISIBLE_BY = 50;
        public static final int REV_LIMIT_RPM_DIVISIBLE_BY = 50;

        // fields
        public static final String IDLE_RPM_FIELD_NAME = "idleRPMMin";
        public static final String LAUNCH_MPR_FIELD_NAME = "launchMPR";
        public static final String REV_LIMIT_MPR_FIELD_NAME = "revLimitMPR";

        public RPMV1Record(int size) {
            // A plain V1 record uses version 4, while RPMV2Record bypasses this constructor and
            // passes 8.
            this(size, 4);
        }

        protected RPMV1Record(int size, int defaultVersion) {
            super(size, defaultVersion);

            addField(IDLE_RPM_FIELD_NAME, new RPM8Field());
            addField(LAUNCH_MPR_FIELD_NAME, new RawMPRField());
            addField(REV_LIMIT_MPR_FIELD_NAME, new RawMPRField());
        }

        @Override
        public String getDescription() {
            return "RPM settings (V1)";
        }
}
