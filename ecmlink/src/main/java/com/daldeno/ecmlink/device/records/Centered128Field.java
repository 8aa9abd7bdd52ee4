/*
 * Maps raw byte values to signed numbers by subtracting 128 instead of scaling: raw 0 gives -128
 * and raw 200 gives 72; writing adds 128 and rounds.
 */
package com.daldeno.ecmlink.device.records;

public class Centered128Field extends Float8Field
{
	public Centered128Field()
	{
		this(-128, 127);
	}

	public Centered128Field(float minValue, float maxValue)
	{
		super(1, minValue, maxValue, 0);
	}

	protected int scaleToRawValue(float value)
	{
		return Math.round(value + 128);
	}

	protected float scaleFromRawValue(int rawValue)
	{
		return rawValue - 128;
	}
}
