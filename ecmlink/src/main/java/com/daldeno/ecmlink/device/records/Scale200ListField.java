/*
 * List variant of the eight-bit field with a 0.5 step; the default maximum 127.5 equals 255 × 0.5.
 */
package com.daldeno.ecmlink.device.records;

public class Scale200ListField extends Float8ListField {
    public Scale200ListField(int _numColumns) {
        this(0.0F, 127.5F, 0.0F, _numColumns);
    }

    public Scale200ListField(float min, float max, float initValue, int _numColumns) {
        super(0.5F, min, max, initValue, _numColumns);
    }
}
