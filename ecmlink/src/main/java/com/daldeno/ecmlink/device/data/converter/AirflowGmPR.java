/*
 * Turns airflow in grams per second (input 0) and RPM (input 1) into grams per revolution.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

/**
 * Converts airflow(grams/sec) and RPM into airflow grams/revolution.
 */
public class AirflowGmPR extends Converter {

    public AirflowGmPR(final DataObject desc) {
        super(desc.getNodeKey(), 2);
    }

    protected AirflowGmPR(final AirflowGmPR toCopy) {
        super(toCopy);
    }

    @Override
    public Converter createCopy() {
        return new AirflowGmPR(this);
    }

    @Override
    protected float convert(double flexDouble) {
        final float airflowGmSec = inputBin[0];
        final float rpm = inputBin[1];
        // Zero RPM yields 0 instead of an infinite result.
        if (rpm == 0) {
            return 0F;
        }
        // g/s * 60 gives grams per minute, divided by revolutions per minute; 30 g/s at 3000 rpm
        // gives 0.6.
        return airflowGmSec * 60F / rpm; // grams/revolution
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
    }

}
