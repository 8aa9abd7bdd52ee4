/*
 * Describes config record 3 as one bit-mask field that covers the fan bits (0x03) and the CAS
 * inversion bit (0x80), so the combined mask is 0x83.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;
import com.daldeno.ecmlink.device.records.ConfigRecord;

public class FanV1Record extends ConfigRecord {

    public static final String BIT_MASK_FIELD_NAME= "BitMask";

    public final static int FAN_CONTROL_FANS_ON_MASK= 0x03;
    public final static int CAS_INVERSION_ON_MASK= 0x80;

    /**
     * Both control names point to the same bit-mask field, so fan and CAS settings are told apart
     * only by their masks.
     */
    public static final String FAN_CTL_FIELD_NAME= BIT_MASK_FIELD_NAME;
    public static final String CAS_CTL_FIELD_NAME= BIT_MASK_FIELD_NAME;

    public FanV1Record(int deviceAddress) {
        super(deviceAddress, 3);
        addField(BIT_MASK_FIELD_NAME, new BitMaskField(FAN_CONTROL_FANS_ON_MASK | CAS_INVERSION_ON_MASK));
    }

    @Override
    public String getDescription() {
        return "Fan control (V1)";
    }
}
