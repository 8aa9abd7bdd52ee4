/*
 * Describes MAF compensation record 38, with the same fields as MAFV3Record except that the
 * base-MAF selector accepts 0 to 6, which covers the added codes 3 and 6.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale128Field;
import com.daldeno.ecmlink.device.records.Scale128ListField;

public class MAFV4Record extends MAFV3Record {
	
    public static final int BASEMAF_SELECT_GM375= 3;
    public static final int BASEMAF_SELECT_SD= 6;
    /**
     * Hides MAFV3Record's value of 5, so code that names MAFV3Record.BASEMAF_SELECT_MAX_VALUE
     * still gets 5.
     */
    public static final int BASEMAF_SELECT_MAX_VALUE= 6;


	protected MAFV4Record(int deviceAddress, int uniqueDeviceId) {
		super(deviceAddress, uniqueDeviceId);
	}

	public MAFV4Record(int deviceAddress) {
		super(deviceAddress, 38);
        addField(MAF_COMP_TABLE_FIELD_NAME, new Scale128ListField(50.0f, 170.0f, -100.0f, 40));
        addField(BASEMAF_SELECT_FIELD_NAME, new Float8Field(1.0f, 0.0f, 6.0f, 0.0f));
        addField(GLOBAL_MAF_ADJ_FIELD_NAME, new Scale128Field(50.0f, 150.0f, -100.0f));
    }

    public String getDescription() {
        return "MAF compensation (V4)";
    }

}
