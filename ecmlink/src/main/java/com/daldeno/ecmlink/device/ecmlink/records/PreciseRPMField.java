/*
 * Defines a 16-bit RPM field with a fixed step of 3.90625 RPM per raw count and a default range of
 * 0 to 12000.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float16Field;

public class PreciseRPMField extends Float16Field {
	public static final int PRECISERPM_DIVISIBLE_BY = 5;

	/**
	 * These are not final; the no-argument constructor reads them when it runs, so a change
	 * affects only fields built afterwards.
	 */
	public static float MIN_PRECISERPM = 0;
	public static float MAX_PRECISERPM = 12000;

	public PreciseRPMField() { this(MIN_PRECISERPM, MAX_PRECISERPM); }
	public PreciseRPMField(float minValue, float maxValue) { this(minValue, maxValue, 0); }
	public PreciseRPMField(float minValue, float maxValue, float offset) {
		// The step is 25 × 62.5 / 400 = 3.90625, so 12000 RPM is 12000 / 3.90625 = 3072 raw
		// counts.
		super(25.0f * 62.5f / 400.0f, minValue, maxValue, offset);
	}
}
