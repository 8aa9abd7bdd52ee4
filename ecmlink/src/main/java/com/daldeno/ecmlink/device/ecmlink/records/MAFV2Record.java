package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * Config record class for the MAF Compensation Table data and meter scaling constants on a v2 ROM which includes:

	The MAF compensation table (9 MAF V Scalers).
	The MAF meter select field
 *
 */
public class MAFV2Record extends MAFV1Record {

	public static final String MAF_SELECT_FIELD_NAME= "MAFSelect";

	public static final int MAF_1G_SELECT_VALUE= 0;
	public static final int MAF_2G_SELECT_VALUE= 1;
	public static final int MAF_VR4_SELECT_VALUE= 2;
	

    public MAFV2Record(int deviceAddress) {
        // Adds a selector whose values 0 to 2 match the select constants above.
        super(deviceAddress, 15);
        addField(MAF_SELECT_FIELD_NAME, new Float8Field(1.0f, 0.0f, 2.0f, 0.0f));
    }

    public String getDescription() {
        return "MAF compensation (V2)";
    }

}
