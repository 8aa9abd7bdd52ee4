package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

public class ThrottlePosField extends Float8Field {

    // scale factor of about 0.448% per bit above the minimum of 0x20
    // raw scale is 0x20 + 0xdf * percent where min is 0x20
    public ThrottlePosField() {
        this(0, 100);
    }

    public ThrottlePosField(float min, float max) {
        super(1f, min, max, 0); // minimum raw value is 0x20
        // Raw values start at 0x20, so 0 percent is stored as 32.
        minRawValue = 0x20;
    }

    @Override
    protected int scaleToRawValue(float scaledValue) {
        // percent to raw value
        return 0x20 + Math.round(scaledValue / 100 * 0xdf);
    }

    @Override
    protected float scaleFromRawValue(int rawValue) {
        // raw value to percent
        return (rawValue - 32f) / (float)
                0xdf * 100;
    }
}
