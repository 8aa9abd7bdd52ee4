/*
 * Eight-bit field with a 0.78125 step; the default maximum 199.21875 equals 255 × 0.78125.
 */
package com.daldeno.ecmlink.device.records;

public class Scale128Field extends Float8Field {


    public Scale128Field() {
        this(0.0F, 199.21875F, 0.0F);
    }

    public Scale128Field(float min, float max, float initValue) {
        super(0.78125F, min, max, initValue);
    }

}
