package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float16Field;

/**
 * Stored as a 16-bit period rather than a scaled value, so both conversions are overridden.
 */
public class RawMPRField extends Float16Field {

    public static final int RAW_MPR_DIVISIBLE_BY = 50;

    public RawMPRField() {
        // Default top is 50 * 240 = 12000.
        this(0, RAW_MPR_DIVISIBLE_BY * 240);
    }

    public RawMPRField(float min, float max) {
        super(1f, min, max, 0);
    }

    @Override
    protected int scaleToRawValue(float value) {
        // raw value is a period: 3.75e6 / MPR; low MPR values map to the maximum raw value
        if (value < 115) return 32767;

        // Example: 3000 gives 3.75e6 / 3000 = 1250.
        return Math.round(3.75e6f / value);
    }

    @Override
    protected float scaleFromRawValue(int rawValue) {
        // A raw value at or above 32767 reads as 0, matching how low inputs are written.
        if (rawValue >= 32767) return 0;

        // raw values below 312 would scale above 12000, so clamp there
        if (rawValue < 312) return RAW_MPR_DIVISIBLE_BY * 240;

        return 3.75e6f / rawValue;
    }
}
