package com.daldeno.ecmlink.device.ecmlink.records;

/**
 * Config record class for the MAF clamp data on a v2 ROM which includes:

The same fields and features as the v1 record.

 *
 */
public class MAFClampV2Record extends MAFClampV1Record {
	
    public MAFClampV2Record(int deviceAddress) {
        super(deviceAddress, 27);
        // Same fields as V1 under record id 27.
        addV1FieldsAndFeatures();
    }

    public String getDescription() {
        return "MAF clamp (V2)";
    }

	/**
	 * @param deviceAddress
	 * @param uniqueDeviceId
	 */
	public MAFClampV2Record(int deviceAddress, int uniqueDeviceId) {
		super(deviceAddress, uniqueDeviceId);
	}
}
