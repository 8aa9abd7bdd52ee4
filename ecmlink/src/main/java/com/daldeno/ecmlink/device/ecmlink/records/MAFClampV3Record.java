package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Scale128ListField;

/**
 * Config record class for the MAF clamp data on a v3 ROM which includes:

The VE table and the MAF clamp point with its state bits.

 *
 */
public class MAFClampV3Record extends MAFClampV2Record {
	
    public MAFClampV3Record(int deviceAddress) {
        // Inherits V1 fields through the V2 path and then replaces the VE table and clamp field
        // with new instances.
        super(deviceAddress, 39);
        // re-add override VETbl using 128 max value
        addField(VE_TABLE_FIELD_NAME, new Scale128ListField(50.0f, 110.0f, 0.0f, 17));
        // and re-add MAF_CLAMP_AND_BITS
        addField(MAF_CLAMP_AND_BITS_FIELD_NAME, new MAFClampPntField());
    }

    public String getDescription() {
        return "MAF clamp (V3)";
    }
}
