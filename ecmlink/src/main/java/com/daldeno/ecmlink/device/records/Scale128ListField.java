/*
 * List variant of the 0.78125-step eight-bit field whose default maximum, 199.21875, equals 255 ×
 * 0.78125.
 */
package com.daldeno.ecmlink.device.records;

public class Scale128ListField extends Float8ListField {


    public Scale128ListField(int _numColumns) {
        this(0.0F, 199.21875F, 0.0F, _numColumns);
    }

    public Scale128ListField(float min, float max, float initValue, int _numColumns) {
        super(0.78125F, min, max, initValue, _numColumns);
    }

}
