/*
 * A list field of duty values whose raw form is four times the plain Float8 raw value, so raw
 * values step by 4.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8ListField;

public class BaseDutyCilpListField extends Float8ListField {
    public BaseDutyCilpListField(int list_size) {
        this(0.0f, 100.0f, list_size);
    }

    public BaseDutyCilpListField(float minVal, float maxVal, int list_size) {
        super(2.0833333f, minVal, maxVal, 0.0f, list_size);
    }

    protected int scaleToRawValue(float scaledValue) {
        return (4 * super.scaleToRawValue(scaledValue));
    }

    protected float scaleFromRawValue(int rawValue) {
        // Integer division drops the low two bits, so raw values 192 to 195 all read back as raw
        // 48.
        return (super.scaleFromRawValue(rawValue / 4));
    }

    protected int getRawStepValue() {
        return 4;
    }
}
