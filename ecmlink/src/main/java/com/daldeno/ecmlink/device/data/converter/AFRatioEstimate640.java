/*
 * Estimates an air/fuel figure from two inputs, pulse width and air mass, using fixed constants
 * instead of preferences, so loopReset has nothing to load. Air mass is scaled by 0.967 and fuel
 * mass is pulse width / 60 * 0.8. The result is air over fuel, divided by a fixed 14.7.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class AFRatioEstimate640 extends Converter {
    static final float injFlowRateCcPerMin = 640F;

    public AFRatioEstimate640(final DataObject desc) {
        super(desc.getNodeKey(), 2);
    }

    protected AFRatioEstimate640(final AFRatioEstimate640 toCopy) {
        super(toCopy);
    }

    @Override
    public Converter createCopy() {
        return new AFRatioEstimate640(this);
    }

    @Override
    protected float convert(double flexDouble) {

        final float pulseWidth = inputBin[0];
        final float airMass    = inputBin[1] * 0.967F;

        final float fuelMass = pulseWidth / 60F * 0.8F;

        // A zero or negative pulse width returns 1 rather than dividing by zero.
        if (fuelMass <= 0F) {
            return 1F;
        }

        final float msft = airMass / fuelMass;
        final float afr = msft / 14.7F;

        return afr;
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
    }
}
