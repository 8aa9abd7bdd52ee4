/*
 * Converts a one-byte coolant reading, stored as degrees Celsius plus 40, to and from Fahrenheit.
 */
package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

public class OBDCoolantTempField extends Float8Field {
	/**
	 * The defaults cover raw 0 to 255: raw 0 is -40 and raw 255 is (255 - 40) × 9/5 + 32 = 419.
	 */
	public OBDCoolantTempField() { this(-40, 419); }
	public OBDCoolantTempField(float minFValue, float maxFValue) { super(1.0f, minFValue, maxFValue, 0.0f); }
	
	@Override protected float scaleFromRawValue(int rawValue) {
		// Example: raw 130 gives (130 - 40) × 1.8 + 32 = 194.
		return (rawValue - 40.0f) * 9.0f / 5.0f + 32.0f;		
	}

	@Override protected int scaleToRawValue(float fValue) {
		// Inverse of the decode: 194 gives (194 - 32) × 5/9 + 40 = 130. Math.round sends values
		// between steps to the nearest count.
		return Math.round((fValue - 32.0f) * 5.0f / 9.0f + 40.0f);
	}
}
