package com.daldeno.ecmlink.device.records;

/**
 * A Field Description used to represent an unsigned or positive floating point value
 * stored in two bytes.
 */
public class Float16Field extends Float8Field {
    /**
     * Same scaling as the one-byte field, but with a raw range of 0 to 65535.
     */
    public Float16Field(float sf, float minValue, float maxValue, float offsetValue) {
        super(sf, minValue, maxValue, offsetValue);
        minRawValue = 0x0000;
        maxRawValue = 0xFFFF;
    }

    /**
     * Big-endian: bytes 0x12 and 0x34 give raw 0x1234 = 4660.
     */
    public void setFromBytes(int[] buf, int offset) {
        int value;
        value = (buf[offset] * 0x100 + buf[offset+1]);
        setValue(new Float(convertFromRawValue(value)));
    }

    public void putToBytes(int[] buf, int offset) {
        int rawValue;
        rawValue = convertToRawValue(floatValue());
        // Splits the raw value high byte first, for example 4660 becomes 18 and 52.
        buf[offset+0] = rawValue / 0x100;
        buf[offset+1] = rawValue - buf[offset+0]*0x100;
    }

    public int getByteLength() {
        return 2;
    }
}
