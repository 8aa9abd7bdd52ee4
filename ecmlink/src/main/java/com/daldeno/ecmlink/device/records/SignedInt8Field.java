/*
 * Holds a signed byte as a raw 0–255 two's-complement value scaled by scaleFactor, optionally with
 * the sign inverted; stepping moves one raw unit and stops at the signed limits.
 */
package com.daldeno.ecmlink.device.records;

public class SignedInt8Field extends Float8Field {

    boolean negateReal = false;

    public SignedInt8Field() {
        this(-128.0F, 127.0F);
    }

    public SignedInt8Field(boolean negateReal) {
        // With negateReal the real value is the negated signed raw value, so raw -128..127 gives
        // the range -127..128.
        this(negateReal?-127.0F:-128.0F, negateReal?+128.0F:+127.0F);
        this.negateReal = negateReal;
    }

    public SignedInt8Field(float min, float max) {
        super(1.0F, min, max, 0.0F);
    }

    public SignedInt8Field(float sf, float min, float max) {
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
            // 255 (-1) steps forward to 0, but 127 stays at 127 rather than wrapping to -128.
            if (newRaw > 255) newRaw = 0;
            else if (curRaw < 128 && newRaw > 127) newRaw = 127;
        } else {
            newRaw = curRaw - 1;
            // 0 steps back to 255 (-1), but 128 (-128) stays at 128.
            if (newRaw < 0) newRaw = 255;
            else if (curRaw > 127 && newRaw < 128) newRaw = 128;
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

        // With scale 1 and negateReal, 3 becomes -3 + 256 = 253; scaleFromRawValue turns 253 into
        // -3 and then 3.
        retVal = origValue/this.scaleFactor;
        if (negateReal) retVal = -retVal;
        if (retVal < 0) retVal += 256.0F;

        return Math.round(retVal);
    }

    protected float scaleFromRawValue(int scaledInt) {
        if (scaledInt > 127) {
            scaledInt = scaledInt - 256;
        }
        if (negateReal) scaledInt = -scaledInt;
        return (scaledInt * this.scaleFactor);
    }



}
