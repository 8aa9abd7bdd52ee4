/*
 * Holds a signed 16-bit value as a raw 0–65535 two's-complement word scaled by scaleFactor,
 * optionally with the sign inverted; stepping moves one raw unit and stops at the signed limits.
 */
package com.daldeno.ecmlink.device.records;

public class SignedInt16Field extends Float16Field {

    boolean negateReal = false;

    public SignedInt16Field() {
        this(-32768.0F, 32767.0F);
    }

    /**
     * With negateReal the real value is the negated signed raw value, so raw -32768..32767 gives
     * the range -32767..32768.
     */
    public SignedInt16Field(boolean negateReal) {
        this(negateReal?-32767.0F:-32768.0F, negateReal?+32768.0F:+32767.0F);
        this.negateReal = negateReal;
    }

    public SignedInt16Field(float min, float max) {
        super(1.0F, min, max, 0.0F);
    }

    public SignedInt16Field(float sf, float min, float max) {
        super(sf, min, max, 0.0F);
    }

    public Float nextStepValue(Float value) {
        int curRaw = convertToRawValue(value);
        curRaw = advanceRaw(curRaw,true);
        return new Float(convertFromRawValue(curRaw));
    }

    private int advanceRaw(int curRaw, boolean forwardDirection) {
        int newRaw;
        if (forwardDirection ^ negateReal) { // little odd - if negateReal, flip the logic
            newRaw = curRaw + 1;
            // 65535 (-1) steps forward to 0, but 32767 stays at 32767 rather than wrapping to
            // -32768.
            if (newRaw > 65535) newRaw = 0;
            else if (curRaw < 32768 && newRaw > 32767) newRaw = 32767;
        } else {
            newRaw = curRaw - 1;
            // 0 steps back to 65535 (-1), but 32768 (-32768) stays at 32768.
            if (newRaw < 0) newRaw = 65535;
            else if (curRaw > 32767 && newRaw < 32768) newRaw = 32768;
        }
        return newRaw;
    }

    public Float previousStepValue(Float value) {
        int curRaw = convertToRawValue(value);
        curRaw = advanceRaw(curRaw,false);
        return new Float(convertFromRawValue(curRaw));
    }

    protected int scaleToRawValue(float origValue) {
        float retVal;

        // With scale 1, -5 becomes -5 + 65536 = 65531; scaleFromRawValue maps 65531 back to -5.
        retVal = origValue/this.scaleFactor;
        if (negateReal) retVal = -retVal;
        if (retVal < 0) retVal += 65536.0F;

        return Math.round(retVal);
    }

    protected float scaleFromRawValue(int scaledInt) {
        if (scaledInt > 32767) {
            scaledInt = scaledInt - 65536;
        }
        if (negateReal) scaledInt = -scaledInt;
        return (scaledInt * this.scaleFactor);
    }



}
