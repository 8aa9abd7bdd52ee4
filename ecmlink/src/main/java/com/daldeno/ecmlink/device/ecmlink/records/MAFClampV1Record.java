package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.ConfigRecord;
import com.daldeno.ecmlink.device.records.Float8Field;
import com.daldeno.ecmlink.device.records.Scale128ListField;
import com.daldeno.ecmlink.device.records.Scale256Field;

/**
 * Config record class for the MAF clamp data on a v1 ROM which includes:

The VE table, MAP decay, MAP offset and the MAF clamp point with its state bits.

 *
 */
public class MAFClampV1Record extends ConfigRecord {
	
    public static final String VE_TABLE_FIELD_NAME= "VETbl";
    public static final String MAP_DECAY_FIELD_NAME= "MAPDecay";
    public static final String MAP_OFFSET_FIELD_NAME= "MAPOffset";
    public static final String MAF_CLAMP_AND_BITS_FIELD_NAME= "MAFClampPnt";

    public static final String FEATURE_MAP_OFFSET= "mapOffsetFeature";

    public MAFClampV1Record(int deviceAddress) {
        // The two-argument constructor adds nothing; the fields come from addV1FieldsAndFeatures.
        this(deviceAddress, 9);
        addV1FieldsAndFeatures();
    }

    /**
     * Shared by V1 and V2; a constructor that skips it leaves the record with no fields.
     */
    protected void addV1FieldsAndFeatures() {
        addField(VE_TABLE_FIELD_NAME, new Scale128ListField(50.0f, 110.0f, 0.0f, 17));
        addField(MAP_DECAY_FIELD_NAME, new Scale256Field());
        // Each raw count is 1/51 of a unit, so 1.5 is about 76 raw counts.
        addField(MAP_OFFSET_FIELD_NAME, new Float8Field(0.019607844f, 0.0f, 1.5f, 0.0f));
        addField(MAF_CLAMP_AND_BITS_FIELD_NAME, new MAFClampPntField());
        // The map offset feature is shown to two decimal places.
        addFeature(FEATURE_MAP_OFFSET, stringAccesor(MAP_OFFSET_FIELD_NAME,2));    	
    }

    public String getDescription() {
        return "MAF clamp (V1)";
    }

	/**
	 * @param deviceAddress
	 * @param uniqueDeviceId
	 */
	public MAFClampV1Record(int deviceAddress, int uniqueDeviceId) {
		super(deviceAddress, uniqueDeviceId);
	}

}
