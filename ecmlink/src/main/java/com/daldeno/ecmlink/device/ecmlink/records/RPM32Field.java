/*
 * Float8Field for RPM at 1000/32 = 31.25 per raw bit. The default maximum of 7969 is close to 255
 * * 31.25 = 7968.75, the top of an 8-bit raw value.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

public class RPM32Field extends Float8Field {

    public static final int RPM32_DIVISIBLE_BY = 50;
    public static float MIN_RPM32 = 0;
    public static float MAX_RPM32 = 7969f;

    public RPM32Field() {
        this(MIN_RPM32, MAX_RPM32);
    }

    public RPM32Field(float min, float max) {
        this(min, max, 0);
    }

    public RPM32Field(float min, float max, float align) {
        super(1000f / 32, min, max, align);
    }
}
