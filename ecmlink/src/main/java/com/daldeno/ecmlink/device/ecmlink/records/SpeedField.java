/*
 * Float8Field for speed at 1.25 per raw bit. The default maximum of 255 * 1.25 = 318.75 fills one
 * byte.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

public class SpeedField extends Float8Field {

    // 1.25 per raw bit
    public SpeedField() {
        this(0, 255 * 1.25f);
    }

    public SpeedField(float min, float max) {
        super(1.25f, min, max, 0);
    }
}
