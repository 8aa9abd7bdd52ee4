/*
 * Converts between one-byte raw values and scaled floats. filter clamps the raw value to 0..255,
 * multiplies by scaleFactor, clamps to minValue..maxValue and adds offsetValue. unfilter reverses
 * these steps and rounds. Subclasses change the mapping by overriding scaleToRawValue and
 * scaleFromRawValue.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public class ByteRecordFilter implements ObjectFilter
{
	protected float scaleFactor;
	protected float minValue;
	protected float maxValue;
	protected float offsetValue;
	protected int minRawValue;
	protected int maxRawValue;

	public ByteRecordFilter(float scaleFactor, float minValue, float maxValue, float offsetValue)
	{
		this.scaleFactor    = scaleFactor;
		this.minValue       = minValue;
		this.maxValue       = maxValue;
		this.offsetValue    = offsetValue;
		this.minRawValue    = 0;
		// The raw range is fixed to one unsigned byte.
		this.maxRawValue    = 0xFF;
	}

	public Object filter(Object rawVal)
	{
		// Any Number is accepted; intValue truncates fractions.
		return new Float(convertFromRawValue(((Number)rawVal).intValue()));
    }

	public Object unfilter(Object filteredVal, Object curUnfiltered) throws Exception
	{
        // Returns a Float holding a whole raw value; filteredVal must be a Float or the cast
        // fails.
        return new Float(convertToRawValue(((Float)filteredVal).floatValue()));
    }

	protected int scaleToRawValue(float value)
	{
		// Math.round rounds halves up, e.g. 2.5 becomes 3.
		return Math.round(value / this.scaleFactor);
	}

	protected float scaleFromRawValue(int rawValue)
	{
		return (float)rawValue * this.scaleFactor;
	}

	protected int convertToRawValue(float value)
	{
		// The offset is removed before clamping, so the limits apply to the pre-offset value. With
		// scale 0.5, offset 10 and limits 0..100, an input of 30 becomes 20 and then raw 40;
		// reading back gives 40 * 0.5 + 10 = 30.
		value -= this.offsetValue;
		if (value < this.minValue)
		{
			value = this.minValue;
		}
		else if (value > this.maxValue)
		{
			value = this.maxValue;
		}
        int rawValue = scaleToRawValue(value);
		if (rawValue < minRawValue)
		{
			return this.minRawValue;
		}
		else if (rawValue > maxRawValue)
		{
			return this.maxRawValue;
		}
		return rawValue;
	}

	protected float convertFromRawValue(int rawValue)
	{
		if (rawValue < this.minRawValue)
		{
			rawValue = this.minRawValue;
		}
		else if (rawValue > this.maxRawValue)
		{
			rawValue = this.maxRawValue;
		}
        float value = scaleFromRawValue(rawValue);
		if (value < this.minValue)
		{
			value = this.minValue;
		}
		else if (value > this.maxValue)
		{
			value = this.maxValue;
		}
		return value + this.offsetValue;
	}
}
