package com.daldeno.ecmlink.device.ecmlink.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.converter.Converter;

/**
 * Converts a non-linear (companded) knock value from the ECMLink ECU to a linear form.
 * This class only works with one knock value at a time; the last non-zero value is held.
 */
public class CompandedKnock extends Converter {

    public CompandedKnock(DataObject sourceObj) {
        super(sourceObj.getNodeKey(), 1);
    }

    protected CompandedKnock(CompandedKnock copyFrom) {
        super(copyFrom);
    }

    public void loopReset(DataPreferences loopPref) {
        // not used
    }

    /**
     * Holds the last non-zero result between calls, so a zero reading repeats the previous knock
     * value.
     */
    int savedKnock = 0;

    protected float convert(double unusedRaw) {
        int compandedKnock = ((int) inputBin[0]) & 0xFF;
        int knockValue;
        // Values up to 0x66 are halved, rounding odd values up after subtracting 10. Example: 0x15
        // (21) gives 11, then 6.
        if (compandedKnock <= 0x66) {
            knockValue = compandedKnock - 10;
            if (knockValue < 0) {
                knockValue = 0;
            }
            knockValue = (knockValue + (knockValue & 1)) / 2;
        } else {
            // Values above 0x66 expand at double slope and are capped at 255. Example: 0x80 (128)
            // gives (128 - 79) * 2 = 98.
            knockValue = compandedKnock - 79;
            knockValue *= 2;
            if (knockValue > 255) {
                knockValue = 255;
            }
        }
        if (knockValue > 0) {
            savedKnock = knockValue;
        }
        return (savedKnock);
    }

    public Converter createCopy() {
        return new CompandedKnock(this);
    }
}
