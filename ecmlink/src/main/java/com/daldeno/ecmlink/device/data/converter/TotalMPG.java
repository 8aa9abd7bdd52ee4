/*
 * Accumulates distance and fuel from fuel-rate and speed inputs and returns the running average
 * miles per gallon. A time of zero or less only sets the time base and returns the instantaneous
 * ratio. Positive times integrate both totals over the interval since the previous call. With no
 * fuel counted, it returns 0 when there is also no distance, else 100.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class TotalMPG
        extends Converter {

    float miles = 0.0F;
    float gallons = 0.0F;
    /**
     * Holds the previous call's time so each positive-time call integrates only the new interval.
     */
    double lastTimeMicros = 0.0D;

    public TotalMPG(DataObject dataObject) {
        super(dataObject.getNodeKey(), 2);
    }

    protected TotalMPG(TotalMPG copyMe) {
        super(copyMe);
        miles = copyMe.miles;
        gallons = copyMe.gallons;
        lastTimeMicros = copyMe.lastTimeMicros;
    }

    @Override
    protected float convert(double timeMicros) {
        float fuelRate = inputBin[0];
        float speed = inputBin[1];
        // This branch records the time base without touching the totals.
        if (timeMicros <= 0.0D) {
            lastTimeMicros = timeMicros;
            if (fuelRate <= 0.0F) {
                if (speed <= 0.0F) {
                    return 0.0F;
                } else {
                    return 100.0F;
                }
            } else {
                // The fuel rate divided by 63.09 is the same per-hour quantity that the gallons
                // total integrates below.
                return speed / (fuelRate / 63.09F);
            }
        } else {
            // elapsed microseconds are converted to hours
            miles = (float) ((double) miles + (double) speed * (timeMicros - lastTimeMicros) / 3.6E09D);
            gallons = (float) ((double) gallons + (double) fuelRate / 63.09D * (timeMicros - lastTimeMicros) / 3.6E09D);
            lastTimeMicros = timeMicros;
            if (gallons <= 0.0F) {
                if (miles <= 0.0F) {
                    return 0.0F;
                } else {
                    return 100.0F;
                }
            } else {
                return miles / gallons;
            }
        }
    }

    @Override
    public void loopReset(DataPreferences dataPreferences) {
        // lastTimeMicros is kept, so the next positive-time call integrates from the last recorded
        // time into the cleared totals.
        miles = 0.0F;
        gallons = 0.0F;
    }

    @Override
    public Converter createCopy() {
        return new TotalMPG(this);
    }
}
