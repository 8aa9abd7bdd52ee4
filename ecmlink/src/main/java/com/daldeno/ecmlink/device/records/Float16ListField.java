/*
 * Stores each list value as a two-byte big-endian raw number, widening the inherited raw range to
 * 0..65535; scaling and clamping come from the single-byte list field.
 */
package com.daldeno.ecmlink.device.records;

import javax.swing.event.ListDataListener;

/**
 * A Field Description used to represent a list of unsigned or positive floating point values
 * stored in two bytes each.
 */
public class Float16ListField extends Float8ListField implements ListDataListener {
    public Float16ListField(int nUsed) { this(1.0f, 0.0f, 65535.0f, 0.0f, nUsed); }
    public Float16ListField(float sf, float minValue, float maxValue, float offsetValue, int nUsed) {
        super(sf, minValue, maxValue, offsetValue, nUsed);
        minRawValue = 0x0000;
        maxRawValue = 0xFFFF;
    }

    public void setFromBytes(int[] buf, int offset) {
        // Pairs are combined high byte first: bytes 0x12 and 0x34 give raw 0x1234, which is 4660.
        int []rawValues = new int[storedValues.getSize()];
        for (int n=0 ; n < rawValues.length; n++)
            rawValues[n] = buf[n*2+offset] * 0x100 +
                    buf[n*2+1+offset];
        setStoredValues(convertFromRawValues(rawValues));
    }

    public void putToBytes(int[] buf, int offset) {
        int []rawValues = convertToRawValues(convertToFloatArray(storedValues));
        for (int n=0 ; n < rawValues.length; n++) {
            // Raw values are already clamped to at most 0xFFFF, so the masks split each into
            // exactly two bytes.
            buf[n*2+offset] = (rawValues[n] & 0xFF00) >> 8;
            buf[n*2+1+offset] = (rawValues[n] & 0x00FF);
        }
    }

    /**
     * Two bytes per element, so a list of 8 values needs 16 bytes.
     */
    public int getByteLength() {
        return super.getByteLength()*2;
    }
}
