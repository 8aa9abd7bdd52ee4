/*
 * Converts two raw MAF inputs into an airflow figure in grams per second. convert reads both
 * values from inputBin and ignores its own argument, and it keeps no state between calls, so
 * loopReset has nothing to clear.
 */
package com.daldeno.ecmlink.device.ecmlink.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.converter.Converter;

/**
 * Airflow calculation from the two MAF input values, in grams per second.
 */
public class AirflowGmPS extends Converter {
    public AirflowGmPS(DataObject sourceObj) {
        super(sourceObj.getNodeKey(), 2);
    }

    protected AirflowGmPS(AirflowGmPS copyFrom) {
        super(copyFrom);
    }

    public void loopReset(DataPreferences loopPref) {
        // Not used
    }

    protected float convert(double dummyRaw) {
        float airflow;
        float airflowCounter;
        float gramsPerSecond;
        float sensorFrequency;
        airflowCounter = inputBin[0];
        sensorFrequency = inputBin[1];
        // A zero second input would cause a division by zero, so it yields zero airflow instead.
        if (sensorFrequency == 0.0f) {
            airflow = 0.0f;
        } else {
            // For example, a counter of 10 and a frequency of 100 give 10*236/100 = 23.6, and
            // subtracting the 1.8 offset leaves 21.8.
            gramsPerSecond = (airflowCounter * 236.0f) / sensorFrequency;
            airflow = gramsPerSecond - 1.8f;
            // Results below 10 are rescaled, so 5.0 becomes 0.94*5+0.6 = 5.3. A zero counter goes
            // -1.8, then -1.092, and the next clamp raises it to 0.
            if (airflow < 10.0f) {
                airflow = (.94f * airflow) + .6f;
            }
            if (airflow < 0.0f) {
                airflow = 0;
            }
        }
        return (airflow);
    }

    public Converter createCopy() {
        return new AirflowGmPS(this);
    }
}
