/*
 * Reduces one input to 0 or 1 by testing its bits against an integer mask read from properties;
 * receiveInput does all the work itself. The negate property, when present with any value, flips
 * the test.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

/**
 * Create a bit mask converter.
 */
public class BitMask extends Converter {

    private static final String PROP_NAME_MASK = "converter.mask";
    private static final String PROP_NAME_NEGATE = "converter.negate";

    private final int mask;
    private final int negateMask;

    public BitMask(final DataObject desc) {
        super(desc.getNodeKey(), 1);
        this.mask = desc.getInteger(PROP_NAME_MASK);
        // Only the presence of the key matters, and negating XORs the result with the mask itself.
        this.negateMask = desc.containsKey(PROP_NAME_NEGATE) ? mask : 0;
    }

    protected BitMask(final BitMask toCopy) {
        super(toCopy);
        this.mask = toCopy.mask;
        this.negateMask = toCopy.negateMask;
    }

    @Override
    public Converter createCopy() {
        return new BitMask(this);
    }

    @Override
    protected float convert(double flexDouble) {
        return Float.MIN_VALUE; // never called
    }

    @Override
    public float receiveInput(final double flexDouble, final float valueIn, final int freq) {
        // Fractions are truncated toward zero first.
        final int ival = (int)valueIn;
        // Without negate, any masked bit set gives 1. With negate, only having all mask bits set
        // gives 0: mask 6 with input 6 yields 6 ^ 6 = 0, while input 2 yields 2 ^ 6 = 4, so 1.
        final int result = negateMask ^ (mask & ival);
        return result == 0 ? 0F : 1F;
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
    }
    
}
