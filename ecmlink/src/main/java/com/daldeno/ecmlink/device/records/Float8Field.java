/*
 * Holds one scaled numeric value and converts it to and from a single raw byte. convertToRawValue
 * subtracts the offset, clamps to the user range, scales by the factor and clamps to the raw
 * range; convertFromRawValue runs the same steps backward. checkValue, setValue and the step
 * methods all pass through that round trip, so values stored by setValue land on a representable
 * step.
 */
package com.daldeno.ecmlink.device.records;

/**
 * A Field Description used to represent an unsigned or positive floating point value
 */
public class Float8Field extends BaseField {
    protected float 	minValue;
    protected float 	maxValue;
    protected float 	offsetValue;

    private Float 	storedValue;
    protected int 	minRawValue;
    protected int 	maxRawValue;
    protected float	scaleFactor;

    /**
     * When set, raw and user values are reciprocal: raw equals scaleFactor divided by the value.
     */
    protected boolean		reciprocate = false;

    public Float8Field(float sf, float minValue, float maxValue, float offsetValue) {
        scaleFactor = sf;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.offsetValue = offsetValue;
        minRawValue = 0x00;
        maxRawValue = 0xFF;
        storedValue = new Float(this.minValue);
    }

    /**
     * Raising the raw minimum to 1 keeps scaleFromRawValue from dividing by zero.
     */
    public void reciprocateRaw() {
        reciprocate = true;
        minRawValue = 0x01;
    }

    public boolean isReciprocateRaw() {
        return reciprocate;
    }

    protected int getRawStepValue() {
        return 1;
    }

    /**
     * In reciprocal mode a larger raw number means a smaller value, so the raw step is negated to
     * keep next meaning larger. With scaleFactor 1000 and value 10, raw is 100; the next step uses
     * raw 99, about 10.10.
     */
    public Float nextStepValue(Float currentValue) {
        return stepValue(currentValue, reciprocate ? -getRawStepValue() : getRawStepValue());
    }

    public Float previousStepValue(Float currentValue) {
        return stepValue(currentValue, reciprocate ? getRawStepValue() : -getRawStepValue());
    }

    private Float stepValue(Float currentValue, int deltaRawValue) {
        float newValue;
        newValue = convertFromRawValue(convertToRawValue(currentValue)+deltaRawValue);
        return new Float(newValue);
    }

    public Object getValue() {
        return storedValue;
    }

    /**
     * Accepts a Float or any other Number; other types rethrow the ClassCastException. An equal
     * value that needed no correction fires nothing.
     */
    public void setValue(Object vf) {
        Float oldValue = null;
        Float newValue;

        try {
            newValue = (Float)vf;
        } catch (ClassCastException cce) {
            if (vf instanceof Number)
                newValue = new Float(((Number)vf).floatValue());
            else throw cce;
        }
        oldValue = storedValue;
        storedValue = new Float(checkValue(newValue.floatValue()));

        /* If checkValue() changed an out-of-range value, a property change notice
         * is still fired, with a null old value.
         */
        if (!oldValue.equals(storedValue))
            fireValueChange(oldValue, storedValue);
        else if (!newValue.equals(storedValue))
            fireValueChange(null, storedValue);
    }

    /**
     * Snaps a value to the nearest representable one: scaleFactor 0.5, range 0..100 and offset 0
     * map 10.3 to raw round(20.6) = 21 and back to 10.5, while 150 clamps to 100.
     */
    public float checkValue(float value) { 
        return convertFromRawValue(convertToRawValue(value)); 
    }
    
    protected int scaleToRawValue(float floatValue) {
        return Math.round(reciprocate ? scaleFactor/floatValue : floatValue/scaleFactor);
    }
    
    protected float scaleFromRawValue(int rawValue) {
        return reciprocate ? scaleFactor/rawValue : rawValue*scaleFactor;
    }

    public int convertToRawValue(float userValue) {
        float value = userValue - offsetValue;
        
        // The offset is removed before clamping, so the accepted user range runs from
        // minValue+offset to maxValue+offset.
        value = value < minValue ? minValue : value > maxValue ? maxValue : value;
        int rawValue = scaleToRawValue(value);
        return rawValue < minRawValue ? minRawValue : rawValue > maxRawValue ? maxRawValue : rawValue;
    }
    public float convertFromRawValue(int raw) {
        // Raw input is clamped first, so bytes outside the raw range, or a step past either end,
        // decode to the nearest limit.
        raw = raw < minRawValue ? minRawValue : raw > maxRawValue ? maxRawValue : raw;
        float value = scaleFromRawValue(raw);
        
        if (value < minValue) value = minValue;
        else if (value > maxValue) value = maxValue;
        value += offsetValue;
        return value;
    }


    public void setFromBytes(int[] buf, int offset) {
        setValue(new Float(convertFromRawValue(buf[offset])));
    }

    public void putToBytes(int[] buf, int offset) {
        buf[offset] = convertToRawValue(storedValue);
    }

    public int getByteLength() {
        return 1;
    }

    public Object clone() {
        Float8Field f8 = (Float8Field) super.clone();
        f8.dropChangeSupport();
        return f8;
    }


    public String toString() {
        return storedValue.toString();
    }

    /**
     * Fields are equal when their raw and user ranges, offset, scale factor and stored value all
     * match.
     */
    public boolean equals(Object aField) {
        if (aField == this)
            return true;
        
        if ( !(aField instanceof Float8Field) )
            return false;
        
        Float8Field field = (Float8Field) aField;
        
		return(field.minRawValue == this.minRawValue)
			&& (field.maxRawValue == this.maxRawValue)
			&& (field.maxValue == this.maxValue)
			&& (field.minValue == this.minValue)
			&& (field.offsetValue == this.offsetValue)
			&& (field.scaleFactor == this.scaleFactor)
			&& (field.storedValue.floatValue() == this.storedValue.floatValue());
    }
    
    /**
     * Compares only the stored values, ignoring ranges and scaling.
     */
    public boolean equalsWithin (Float8Field field, float delta) {
		return(Math .abs(this.storedValue.floatValue() - field.storedValue.floatValue()) <= delta);
	}
	
	/**
	* General function that enables comparisons of floats within a
	* given delta.
	*/
	static public boolean equalsWithin (Float flt1, Float flt2, float delta) {
		return(Math .abs(flt1.floatValue() - flt2.floatValue()) <= delta);
	}

	/**
	* Static function that verifies whether float values are within a given delta of
	* each other.
	*/
	static public boolean equalsWithin (float flt1, float flt2, float delta) {
		return(Math .abs(flt1 - flt2) <= delta);
	}
    
    public int hashCode() {
        int hc = minRawValue + 31*maxRawValue;
        hc = (int)(hc+31.0f*maxValue);
        hc = (int)(hc+31.0f*minValue);
        hc = (int)(hc+31.0f*offsetValue);
        hc = hc+31*Float.floatToRawIntBits(scaleFactor);
        hc = hc+31*Float.floatToRawIntBits(storedValue);
        
        return hc;
    }
}
