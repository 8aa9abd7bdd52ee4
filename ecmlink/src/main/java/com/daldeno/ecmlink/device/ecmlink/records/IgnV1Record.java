package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Centered128ListField;
import com.daldeno.ecmlink.device.records.ConfigRecord;

/**
 * Config record class for the timing data on a v1 ROM which includes:


The ignition timing table (17 degree of ignition timing scalars).

 *
 */
public class IgnV1Record extends ConfigRecord {
	
    public static final String IGN_TABLE_FIELD_NAME= "IgnTable";
	


	

    public IgnV1Record(int deviceAddress) {
        super(deviceAddress, 2);

        // Seventeen timing entries limited to -16 to 15 degrees.
        addField(IGN_TABLE_FIELD_NAME, new Centered128ListField(-16.0f, 15.0f, 17));
    }
    
	/**
	 * Adds no fields, so the caller has to add the timing table.
	 */
	public IgnV1Record(int deviceAddress, int uniqueId) {
		super(deviceAddress, uniqueId);
	}

    public String getDescription() {
        return "Timing data (V1)";
    }


}
