/*
 * BitMaskField, with a full 0xff mask by default, whose raw conversion turns a zero result into
 * 0x80 (128). Any nonzero raw value passes through unchanged.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.BitMaskField;

public class ZeroFlagBitMaskField extends BitMaskField {

    public ZeroFlagBitMaskField() {
        this(0xff);
    }

    public ZeroFlagBitMaskField(int maskValue) {
        super(maskValue);
    }

    @Override
    public int convertToRawValue(float scaledValue) {
        int rawValue = super.convertToRawValue(scaledValue);
        if (rawValue == 0) rawValue |= 0x80;

        return rawValue;
    }
}
