/*
 * Describes MAF compensation record 30, which extends ConfigRecord directly rather than the
 * earlier MAF records. It holds a 40-entry compensation table, a base-MAF selector and a global
 * MAF adjustment. The two-argument constructor registers nothing, so MAFV4Record can add its own
 * versions of these fields.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale128Field;
import com.daldeno.ecmlink.device.records.Scale128ListField;

public class MAFV3Record extends ConfigRecord {
	
    public static final String MAF_COMP_TABLE_FIELD_NAME= "MafComp";

    public static final float MIN_MAF_COMP= -50;	// -50 Percent
	public static final float MAX_MAF_COMP= 70;		//   70 Percent

    public static final String BASEMAF_SELECT_FIELD_NAME= "BaseMAFSelect";
    /**
     * The selector codes skip 3, so the field's 0 to 5 range also admits a value that has no
     * constant here; MAFV4Record names it as GM375.
     */
    public static final int BASEMAF_SELECT_NONE= 0;
    public static final int BASEMAF_SELECT_GM3= 1;
    public static final int BASEMAF_SELECT_GM35= 2;
    public static final int BASEMAF_SELECT_2G= 4;
    public static final int BASEMAF_SELECT_EVO8= 5;
    public static final int BASEMAF_SELECT_MAX_VALUE= 5;

    public static final String GLOBAL_MAF_ADJ_FIELD_NAME= "GlobalMAFAdj";
    public static final float GLOBAL_MAF_ADJ_MIN_VALUE= -50.0f;	// -50 percent
    public static final float GLOBAL_MAF_ADJ_MAX_VALUE= 50.0f;	// 50 percent

	protected MAFV3Record(int deviceAddress, int uniqueDeviceId) {
		super(deviceAddress, uniqueDeviceId);
	}

	public MAFV3Record(int deviceAddress) {
		super(deviceAddress, 30);
        addField(MAF_COMP_TABLE_FIELD_NAME, new Scale128ListField(50.0f, 170.0f, -100.0f, 40));
        // The upper bound 5 matches BASEMAF_SELECT_MAX_VALUE.
        addField(BASEMAF_SELECT_FIELD_NAME, new Float8Field(1.0f, 0.0f, 5.0f, 0.0f));
        addField(GLOBAL_MAF_ADJ_FIELD_NAME, new Scale128Field(50.0f, 150.0f, -100.0f));
    }

    public String getDescription() {
        return "MAF compensation (V3)";
    }

}
