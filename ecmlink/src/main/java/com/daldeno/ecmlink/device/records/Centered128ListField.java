package com.daldeno.ecmlink.device.records;

/**
 * List field whose raw bytes are stored offset by 128 around a centre of zero.
 */
public class Centered128ListField extends Float8ListField {
    public Centered128ListField(int nUsed) { this(-128, 127, nUsed); }
    public Centered128ListField(float minValue, float maxValue, int nUsed) {
        super(1, minValue, maxValue, 0, nUsed);
    }

    /**
     * Stores value+128 rounded, so -128 maps to raw 0, 0 to raw 128 and 127 to raw 255; the scale
     * factor is not used.
     */
    protected int scaleToRawValue(float floatValue) {
        return Math.round(128+floatValue);
    }
    
    protected float scaleFromRawValue(int rawValue) {
        return rawValue - 128;
    }
}
