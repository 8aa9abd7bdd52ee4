package com.daldeno.ecmlink.device.records;

/**
 * Bitmask values are for displaying data that uses one or more bits, usually of one byte.
 * The mask sets how many bits are kept.  The bitmask defaults to
 * 0xFF (255), so that no filtering occurs.
 */
public class BitMaskField extends Float8Field {
	// 255 == 0xFF
	protected int andMask = 0xFF;

	//Constructor
	public BitMaskField() {
        this(255);
	}

    public BitMaskField(int andMask) {
        super(1.0f, 0.0f, 255.0f, 0.0f);
        this.andMask = andMask;
    }

    public int getAndMask() {
        return andMask;
    }

    /**
     * The float is truncated toward zero before masking, for example 7.9 with mask 0x0F gives 7.
     */
    public int convertToRawValue(float newvalue) {
        // Apply the bitmask to the value we got from the dataset
        return ((int) newvalue) & andMask;
    }

    public float convertFromRawValue(int newvalue) {
        // Apply the bitmask to the value we got from the device
        return newvalue & andMask;
    }

	public String toString() {
		return "0x" + Integer.toHexString(intValue());
	}
}
