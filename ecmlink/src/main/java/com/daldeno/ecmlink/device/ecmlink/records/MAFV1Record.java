package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Scale128ListField;

/**
 * Config record class for the MAF Compensation Table data on a v1 ROM which includes:

	The MAF compensation table (9 MAF V Scalars).

 *
 */
public class MAFV1Record extends ConfigRecord {
	
    public static final String MAF_COMP_TABLE_FIELD_NAME= "MafComp";
	

    /**
     * Protected so subclasses can reuse this; it always adds the 9-entry compensation table.
     */
    protected MAFV1Record(int deviceAddress, int uniqueDeviceId) {
    	super(deviceAddress, uniqueDeviceId);
    	addField(MAF_COMP_TABLE_FIELD_NAME, new Scale128ListField(50.0f, 170.0f, -100.0f, 9));
	}

	public MAFV1Record(int deviceAddress) {
        this(deviceAddress, 6);
    }

    public String getDescription() {
        return "MAF compensation (V1)";
    }

}
