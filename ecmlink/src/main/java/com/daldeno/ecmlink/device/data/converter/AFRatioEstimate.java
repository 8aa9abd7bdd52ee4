/*
 * Estimates an air/fuel figure from three inputs: injector pulse width, RPM and an air mass
 * reading. The air mass is scaled by a factor interpolated from a table indexed in steps of 50.
 * The pulse width becomes an injector duty over two revolutions, and that duty times a flow rate
 * gives a fuel mass. The result is air mass over fuel mass, divided by the stoichiometric ratio.
 * loopReset rebuilds the flow rate from the injector, pressure and fuel preferences, so the field
 * defaults apply only until it first runs.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class AFRatioEstimate extends Converter {

    float injFlowRateCcPerMin = 450F; // cc/min
    float injDeadTimeAdj = 0F; // microseconds

    float fuelPressurePsig = 43.5F;
    float fuelStoichRatio = 14.7F;
    float fuelSpecificGravity = 0.76F;

    /**
     * Computed from the field defaults declared above: 5.7 * sqrt(43.5 / 43.5) = 5.7, the same
     * value loopReset derives from 450 cc/min and 0.76.
     */
    float injFlowRateGmPerSec = 5.7F * (float)Math.pow(fuelPressurePsig / 43.5, 0.5);

    /**
     * Correction factors for air mass, one per 50-unit step, linearly interpolated between
     * neighbouring entries.
     */
    protected static final float[] adjusts = new float[] {
            .9933F,
            .9217F,
            .9754F,
            .9843F,
            1.0022F,
            .9933F,
            .9485F,
            .9485F
    };

    public AFRatioEstimate(final DataObject desc) {
        super(desc.getNodeKey(), 3);
    }

    protected AFRatioEstimate(final AFRatioEstimate toCopy) {
        super(toCopy);
        injFlowRateCcPerMin = toCopy.injFlowRateCcPerMin;
        injDeadTimeAdj = toCopy.injDeadTimeAdj;
        fuelPressurePsig = toCopy.fuelPressurePsig;
        fuelStoichRatio = toCopy.fuelStoichRatio;
        fuelSpecificGravity = toCopy.fuelSpecificGravity;
        injFlowRateGmPerSec = toCopy.injFlowRateGmPerSec;
    }

    @Override
    public Converter createCopy() {
        return new AFRatioEstimate(this);
    }

    @Override
    protected float convert(double flexDouble) {

        final float pulseWidth   = inputBin[0];
        final float rpm          = inputBin[1];
        final float rawAirMass = inputBin[2];

        final float airMass;
        {
            // Example: rawAirMass 75 gives bin 1 and adjust .9217 + (.9754 - .9217) * 25 / 50 ≈
            // .9486. From bin 7 upward the last factor is used unchanged.
            final int bin = (int)(rawAirMass / 50F);
            if (bin >= adjusts.length-1) {
                airMass = adjusts[adjusts.length-1] * rawAirMass;
            }
            else {
                final float adjust = adjusts[bin] + (adjusts[bin+1] - adjusts[bin]) * (rawAirMass - (50F * bin)) / 50F;
                airMass = adjust * rawAirMass;
            }
        }

        // Microseconds for two revolutions; 3000 rpm gives 40000. With rpm 0 this is infinite, so
        // duty becomes 0 and the method returns 1.
        final float cycleTime = 60F * 1000000F / rpm * 2F;
        // Pulse width in milliseconds turned into microseconds, less a fixed 700 and the dead-time
        // preference.
        final float injectorOnTime = pulseWidth * 1000F - 700F - injDeadTimeAdj;
        final float duty;
        // Duty is capped at 1 when the injector is on for longer than the cycle.
        if (injectorOnTime > cycleTime) {
            duty = 1F;
        }
        else {
            duty = injectorOnTime / cycleTime;
        }
        final float fuelMass = injFlowRateGmPerSec * duty * 4F;

        // Zero or negative fuel, for example a pulse width at or under 0.7 ms with no dead-time
        // adjustment, returns 1 instead of dividing by zero or by a negative.
        if (fuelMass <= 0F) {
            return 1F;
        }

        final float msft = airMass / fuelMass;
        final float afr = msft / fuelStoichRatio;

        return afr;
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
        injFlowRateCcPerMin = ConverterPrefs.getInjectorSizeCcPerMin(dataPrefs);
        injDeadTimeAdj = ConverterPrefs.getInjectorDeadTimeAdjUsecs(dataPrefs);
        fuelPressurePsig = ConverterPrefs.getFuelPressurePsig(dataPrefs);
        fuelStoichRatio = ConverterPrefs.getFuelStoichRatio(dataPrefs);
        fuelSpecificGravity = ConverterPrefs.getFuelSpecificGravity(dataPrefs);
        // Flow in g/s is cc/min / 60 * specific gravity, scaled by the square root of pressure
        // over 43.5 psig; 450 cc/min at 0.76 and 43.5 psig gives 5.7.
        injFlowRateGmPerSec = (injFlowRateCcPerMin / 60F) * fuelSpecificGravity * (float)Math.pow(fuelPressurePsig / 43.5, 0.5);
    }

    @Override
    public void addEditPrefsSections(final List prefsSections, final DataPreferences dataPrefs) {
        {
            final List injFlowEditPrefs = new ArrayList();
            ConverterPrefs.addInjectorSizeEditPrefs(injFlowEditPrefs, dataPrefs);
            prefsSections.add( new EditPrefsSection("Fuel flow", injFlowEditPrefs) );
        }
        {
            final List fuelEditPrefs = new ArrayList();
            ConverterPrefs.addFuelStoichRatioEditPrefs(fuelEditPrefs, dataPrefs);
            ConverterPrefs.addFuelSpecificGravityPrefs(fuelEditPrefs, dataPrefs);
            prefsSections.add( new EditPrefsSection("Fuel characteristics", fuelEditPrefs) );
        }
    }
}
