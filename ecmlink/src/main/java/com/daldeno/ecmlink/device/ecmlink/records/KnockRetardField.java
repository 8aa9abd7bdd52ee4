package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.Float8Field;

/**
 * Degrees of knock retard, with a default range of 0.0 to 20.0 degrees of retard
 *
 */
public class KnockRetardField extends Float8Field {

	public KnockRetardField() {
		this(0.0f, 20.0f);
	}

	/**
	 * @param minValue
	 * @param maxValue
	 */
	public KnockRetardField(float minValue, float maxValue) {
		// Each raw step is 0.3515625 degrees, so the default 20 degree maximum is about 57 raw
		// counts.
		super(0.3515625f, minValue,
				maxValue, 0.0f);
	}

}
