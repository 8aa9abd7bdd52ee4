/*
 * Reports the time between successive samples in seconds. convert takes a timestamp in
 * milliseconds as its raw value, subtracts the timestamp from the previous call and divides by
 * 1000. The remembered timestamp is state carried across calls, and loopReset clears it.
 */
package com.daldeno.ecmlink.device.ecmlink.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.converter.Converter;

/**
 * Returns the interval between payload packet reception times, divided by 1000.
 */
public class PacketIntMillis extends Converter {
    public PacketIntMillis(DataObject sourceObj) {
        super(sourceObj.getNodeKey(), 1);
    }

    protected PacketIntMillis(PacketIntMillis copyFrom) {
        super(copyFrom);
    }

    public void loopReset(DataPreferences loopPref) {
        // reset state machine
        previousTimeMicros = Double.MIN_VALUE;
    }

    /**
     * Double.MIN_VALUE is the marker for no previous timestamp. A copy starts with that marker,
     * because the copy constructor does not carry this field over.
     */
    double previousTimeMicros = Double.MIN_VALUE;

    protected float convert(double millis) {
        float resultSecs;
        // The first call after construction or reset uses its own time as the previous one and
        // returns 0. After that, 1000 then 1250 returns 0.25.
        if (previousTimeMicros == Double.MIN_VALUE) {
            // default time to last timestamp
            previousTimeMicros = millis;
        }
        resultSecs = (float) (millis - previousTimeMicros);
        previousTimeMicros = millis;
        return (resultSecs / 1000.0f);
    }

    public Converter createCopy() {
        return new PacketIntMillis(this);
    }
}
