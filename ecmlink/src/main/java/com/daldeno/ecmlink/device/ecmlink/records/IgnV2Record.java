package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Centered128ListField;

/**
 * Config record class for the timing data on a v2 ROM which includes:

	The ignition timing table (17 degree of ignition timing scalars).

 *
 */
public class IgnV2Record extends IgnV1Record {
	


	

    public IgnV2Record(int deviceAddress) {
        // Record id 26; the table is re-added because the two-argument base constructor adds none.
        super(deviceAddress, 26);
        addField(IGN_TABLE_FIELD_NAME, new Centered128ListField(-16.0f, 15.0f, 17));
    }

    public String getDescription() {
        return "Timing data (V2)";
    }

}
