/*
 * Maps an ignition delay setting linearly onto one raw byte, where raw 0 is -61.5 and raw 255 is
 * 28.5.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

public class ALSIgnDelayField extends Float8Field {

    public ALSIgnDelayField()  {
        super(1.0f, -5.0f, 20.0f, 0.0f);
    }

    /**
     * For example, 0 scales to round(61.5/90*255) = round(174.25) = 174, which reads back as about
     * -0.09.
     */
    protected int scaleToRawValue(float scaledValue) {
        return Math.round((61.5f + scaledValue) / 90.0f * 255.0f);
    }

    protected float scaleFromRawValue(int rawValue) {
        return rawValue * 90.0f / 255.0f - 61.5f;
    }
}
