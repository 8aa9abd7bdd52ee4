package com.daldeno.ecmlink.device.ecmlink.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.converter.Converter;

/**
 * Frequency calculation for MAF sensors that output a varying frequency based on the
 * amount of air they sense.
 */
public class BasicHz extends Converter {
    public BasicHz(DataObject sourceObj)  {
        super(sourceObj.getNodeKey(), 2);
    }

    protected BasicHz(BasicHz copyFrom) {
         super(copyFrom);
    }

    public void loopReset(DataPreferences loopPref) {
        // not used
    }

    /**
     * The raw argument is ignored; inputBin[0] and inputBin[1] supply the values.
     */
    protected float convert(double rawValue) {
        float microsPerCycle;
        float freqInHz;
        // input0Bin: timer value
        // input1Bin: timer ticks
        microsPerCycle = inputBin[0];
        freqInHz = inputBin[1];
        // Avoids division by zero; the result stays zero when the second input is zero.
        if (freqInHz == 0.0f) {
            freqInHz = 0.0f;
        } else {
            // Example: inputs 255 and 8205 give 1.0 * 1600 / 64 = 25 Hz.
            freqInHz = (8205.0f * microsPerCycle) / freqInHz / 64.0f / 255.0f * 1600.0f;
        }
        return (freqInHz);
    }

    public Converter createCopy() {
        return new BasicHz(this);
    }
}
