/*
 * Provides a temperature label filter and three value filters that convert temperatures between
 * the firmware's scale and the user's chosen Fahrenheit or Celsius scale. Each value filter copies
 * the temperature index from the shared units model in resetUnitsSelection, and its conversions
 * read only that copy.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public class UnitsTemperatureHelper {
	
	/**
	 * Kept as ints so the == tests compare values, not Integer references.
	 */
	static final int indexTemperatureC = UnitsModel.INDEX_TEMPERATURE_C.intValue();
	static final int indexTemperatureF = UnitsModel.INDEX_TEMPERATURE_F.intValue();
	
	/**
	 * Turns a Number index into the Fahrenheit or Celsius label, or "ERR" when the index is out of
	 * range; unfilter returns its input unchanged.
	 */
	static final ObjectFilter TEMPERATURE_LABEL_FILTER = new ObjectFilter() {
		@Override
		public final Object filter(Object o) {
			return UnitsModel.getTemperatureUnitsLabel(((Number)o).intValue());
		}
		@Override
		public final Object unfilter(Object o, Object oldo) throws Exception {
			return o;
		}
	};

	/**
	 * Handles firmware values in Fahrenheit: with Celsius chosen, 212 filters to 100 and unfilter
	 * turns 100 back into 212. Otherwise values pass through unchanged.
	 */
	static final UnitsFilter TEMPERATURE_F_VALUE_FILTER =
		new UnitsFilter() {
		@Override
		public final void resetUnitsSelection()
		{
			selectedUnitsIndex = unitsModel.getTemperatureIndex();
		}

		@Override
		public final float filter(float firmwareUnits) {
			// If degrees Celsius, subtract 32 then multiply by 5/9
			if (selectedUnitsIndex == indexTemperatureC)
				return (firmwareUnits - 32.0f) * 5.0f / 9.0f;
			else	// Fahrenheit
				return firmwareUnits;
		}
		@Override
		public final float unfilter(float userUnits) {
			if (selectedUnitsIndex == indexTemperatureC)
				return userUnits * 9.0f / 5.0f + 32.0f;
			else	// Fahrenheit
				return userUnits;
		}
	};

	/**
	 * Handles the reverse case, firmware values in Celsius: with Fahrenheit chosen, 100 filters to
	 * 212 and unfilter returns 100.
	 */
	static final UnitsFilter TEMPERATURE_C_VALUE_FILTER =
		new UnitsFilter() {
		@Override
		public final void resetUnitsSelection()
		{
			selectedUnitsIndex = unitsModel.getTemperatureIndex();
		}

		@Override
		public final float filter(float firmwareUnits) {
			if (selectedUnitsIndex == indexTemperatureF)
				return firmwareUnits * 9.0f / 5.0f + 32.0f;
			else
				return firmwareUnits;
		}
		@Override
		public final float unfilter(float userUnits) {
			if (selectedUnitsIndex == indexTemperatureF)
				return (userUnits - 32.0f) * 5.0f / 9.0f;
			else
				return userUnits;
		}
	};
	/** Converts Fahrenheit temperature differences: only the
	  * scale factor applies, without the 32 degree offset.
	  */
	static final UnitsFilter OFFSET_TEMPERATURE_F_VALUE_FILTER =
		new UnitsFilter() {
		@Override
		public final void resetUnitsSelection()
		{
			selectedUnitsIndex = unitsModel.getTemperatureIndex();
		}

		// With Celsius chosen, a difference of 18 firmware degrees filters to 10, and unfilter
		// turns 10 back into 18.
		@Override
		public final float filter(float firmwareUnits) {
			if (selectedUnitsIndex == indexTemperatureC)
				return firmwareUnits * 5.0f / 9.0f;
			else
				return firmwareUnits;
		}
		@Override
		public final float unfilter(float userUnits) {
			if (selectedUnitsIndex == indexTemperatureC)
				return userUnits * 9.0f / 5.0f;
			else
				return userUnits;
		}
	};

}
