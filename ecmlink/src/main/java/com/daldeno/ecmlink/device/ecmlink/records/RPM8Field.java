/*
 * Float8Field for RPM at 1000/128 = 7.8125 per raw bit. The default maximum of 1992 is close to
 * 255 * 7.8125 = 1992.19.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

public class RPM8Field extends Float8Field {

    public static final int RPM8_DIVISIBLE_BY = 10;

    public RPM8Field() {
        this(0, 1992f);
    }

    public RPM8Field(float min, float max) {
        this(min, max, 0);
    }

    public RPM8Field(float min, float max, float align) {
        super(1000f / 128, min, max, align);
    }
}
