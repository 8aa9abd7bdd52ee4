/*
 * Eight-bit field with a 0.390625 step; default maximum 99.609375 equals 255 × 0.390625.
 */
package com.daldeno.ecmlink.device.records;

public class Scale256Field extends Float8Field {


    public Scale256Field() {
        this(0.0F, 99.609375F, 0.0F);
    }

    public Scale256Field(float min, float max, float initValue) {
        super(0.390625F, min, max, initValue);
    }

}
