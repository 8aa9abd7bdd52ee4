package com.daldeno.ecmlink.device.ecmlink.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.converter.Converter;

/**
 * Airflow calculation in grams per second for V3 devices, from the two MAF input values.
 */
public class V3AirflowGmPS extends Converter {
    public V3AirflowGmPS(DataObject sourceObj) {
        super(sourceObj.getNodeKey(), 2);
    }

    protected V3AirflowGmPS(V3AirflowGmPS copyFrom) {
        super(copyFrom);
    }

    public void loopReset(DataPreferences loopPref) {
        // Not used
    }

    /**
     * The raw argument is ignored; no zero check is needed because the inputs are only multiplied.
     */
    protected float convert(double dummyRaw) {
        float airflow;
        float microsPerCycle;
        float cyclesPerSec;
        // input0Bin: freq counter bucket
        // input1Bin: microsecond timer
        cyclesPerSec = inputBin[0];
        microsPerCycle = inputBin[1];

        // Example: inputs 1000 and 40 give 40000 * 2.5e-5 * 1.18 = 1.18 g/s.
        airflow = ((microsPerCycle * cyclesPerSec) * (2.5e-5f) * 1.18f);
        return (airflow);
    }

    public Converter createCopy() {
        return new V3AirflowGmPS(this);
    }
}
