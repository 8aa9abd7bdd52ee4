/*
 * A Scale256Field with fixed arguments in which raw 255 reads as exactly 100.0, while every other
 * raw value goes through the superclass scaling.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Scale256Field;

public class FuelScaleField extends Scale256Field {

    public FuelScaleField() {
        super(20.0f, 100.0f, -100.0f);
    }

    protected float scaleFromRawValue(int rawValue) {
        if (rawValue == 255) {
            return (100.0f);
        }
        return (super.scaleFromRawValue(rawValue));
    }

}
