/*
 * Converts fuel pressure values held in psig into the fluid pressure units the user selected, and
 * back, as a UnitsFilter. resetUnitsSelection copies the fluid pressure index from the inherited
 * unitsModel into selectedUnitsIndex. filter and unfilter read that index through two private
 * converters that divide or multiply by one factor per unit. A separate ObjectFilter turns a
 * numeric units index into its label.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public final class FuelPressureFilter extends UnitsFilter {
	
	// ====================================================================
	// LABELS AND FACTORIES
	
	public static final String[] FUEL_PRESSURE_LABEL_LIST = UnitsModel.SELECT_LIST_FLUID_PRESSURE;
	
	static final int indexPSI		= UnitsModel.INDEX_FLUID_PRESSURE_PSI;
	static final int indexKGPCM2	= UnitsModel.INDEX_FLUID_PRESSURE_KGPCM2;
	static final int indexBAR		= UnitsModel.INDEX_FLUID_PRESSURE_BAR;
	static final int indexKPA		= UnitsModel.INDEX_FLUID_PRESSURE_KPA;

	
	// ====================================================================
	// ValueModel filter to return selected units target label
	
	static final ObjectFilter FLUID_PRESSURE_LABEL_FILTER = new ObjectFilter() {
		public Object filter(Object baseValue) {	
			return UnitsModel.getCheckedUnitsLabel(FUEL_PRESSURE_LABEL_LIST, ((Number)baseValue).intValue());
		}		
		// Labels are display-only, so a write returns the base value unchanged.
		public Object unfilter(Object basevalue, Object targetValue) throws Exception {
			return basevalue;
		}
	};

	// ====================================================================
	// ValueModel filter to translate psig to selected fuel pressure units
	
	static final int		TYPE_FUEL_PRESSURE_FROM_PSIG 		= 0;
	
	static final UnitsFilter FUEL_PRESSURE_PSIG_VALUE_FILTER = new FuelPressureFilter(TYPE_FUEL_PRESSURE_FROM_PSIG);

	// ====================================================================
	// FILTER FUNCTIONS

	private final int type;
	
	/**
	 * Any unknown type is coerced to the only supported one, conversion from psig.
	 */
	public FuelPressureFilter(int type) {
		switch(type) {
		case TYPE_FUEL_PRESSURE_FROM_PSIG:
			this.type = type;
			break;
		default:
			this.type = TYPE_FUEL_PRESSURE_FROM_PSIG;
		}
	}

	public final float filter(float baseValue) {
		switch(type) {
		case TYPE_FUEL_PRESSURE_FROM_PSIG:
			return convertPSIGToFuelPressureUnits(baseValue);
		}
		return Float.MIN_VALUE;
	}

	public float unfilter(float baseValue) {
		switch(type) {
		case TYPE_FUEL_PRESSURE_FROM_PSIG:
			return convertFuelPressureUnitsToPSIG(baseValue);
		} 
		return Float.MIN_VALUE;
	}

	/**
	 * Divides psi by the factor for the selected unit. Example: 43.5 psi gives about 3.06 under
	 * indexKGPCM2, about 3.0 under indexBAR and about 299.9 under indexKPA. An unrecognized index
	 * yields Float.MIN_VALUE, the smallest positive float.
	 */
	private final float convertPSIGToFuelPressureUnits(float value) {
		if (selectedUnitsIndex == indexPSI) {
			return value;					// value in psi
		} else if (selectedUnitsIndex == indexKGPCM2) {
			return value/14.22F;
		} else if (selectedUnitsIndex == indexBAR) {
			return value/14.504F;
		} else if (selectedUnitsIndex == indexKPA) {
			return value/.14504F;
		} else {
			return Float.MIN_VALUE;
		}
	}
	
	/**
	 * Multiplies by the same factors, so it inverts the conversion above up to float rounding: 300
	 * under indexKPA gives about 43.51 psi.
	 */
	private final float convertFuelPressureUnitsToPSIG(float value) {
		if (selectedUnitsIndex == indexPSI) {
			return value;
		} else if (selectedUnitsIndex == indexKGPCM2) {
			return value*14.22F;
		} else if (selectedUnitsIndex == indexBAR) {
			return value*14.504F;
		} else if (selectedUnitsIndex == indexKPA) {
			return value*.14504F;
		} else {
			return Float.MIN_VALUE;
		}
	}

	@Override
	public void resetUnitsSelection() {
		// Until this runs, filter and unfilter keep using the previously stored index even if the
		// selection has changed.
		selectedUnitsIndex = unitsModel.getFluidPressureIndex();
	}

}
