package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;

/**
 * Config record class for the knock data on a v1 ROM which includes:


The knock RPM threshold
The knock TPS threshold

 *
 */
public class KnockV1Record extends ConfigRecord {
	
    public static final String KNOCK_RPM_THRESH_FIELD_NAME= "KnckRPMThresh";
    public static final String KNOCK_TPS_THRESH_FIELD_NAME= "KnckTPSThresh";
	


	

    public KnockV1Record(int deviceAddress) {
        super(deviceAddress, 13);
        // Both thresholds use the shared RPM and throttle position field types rather than their
        // own scaling.
        addField(KNOCK_RPM_THRESH_FIELD_NAME, new RPM32Field());
        addField(KNOCK_TPS_THRESH_FIELD_NAME, new ThrottlePosField());
    }

    public String getDescription() {
        return "Knock control (V1)";
    }

}
