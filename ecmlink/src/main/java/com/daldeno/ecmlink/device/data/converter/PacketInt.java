/*
 * Outputs how much the time argument advanced since the previous convert call, ignoring the input
 * value.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class PacketInt extends Converter {

    boolean firstTime;
    double previous;


    public PacketInt(DataObject dataObject) {
        super(dataObject.getNodeKey(), 1);
        firstTime = true;
        previous = 0;
    }


    /**
     * A copy starts fresh and does not inherit the previous time.
     */
    protected PacketInt(PacketInt other) {
        super(other);
        firstTime = true;
        previous = 0;
    }


    protected float convert(double packetTimeAsDouble) {
        double convertedPacketTime;
        // The first call after construction, copying or loopReset sets previous to the current
        // time and so returns 0; times 1000 then 1250 give 0 then 250.
        if (firstTime) {
            firstTime = false;
            previous = packetTimeAsDouble;
        }

        convertedPacketTime = packetTimeAsDouble - previous;
        previous = packetTimeAsDouble;

        return (float) convertedPacketTime;
    }


    public void loopReset(DataPreferences pref) {
        firstTime = true;
    }


    public Converter createCopy() {
        return new PacketInt(this);
    }
}
