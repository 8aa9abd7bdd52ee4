/*
 * List variant of the eight-bit field with a 0.390625 step; its default maximum 99.609375 equals
 * 255 × 0.390625.
 */
package com.daldeno.ecmlink.device.records;

public class Scale256ListField extends Float8ListField {


    public Scale256ListField(int _numColumns) {
        this(0.0F, 99.609375F, 0.0F, _numColumns);
    }

    public Scale256ListField(float min, float max, float initValue, int _numColumns) {
        super(0.390625F, min, max, initValue, _numColumns);
    }

}
