/*
 * Converts fuel flow values held in cc/min into the units selected for injector size and back, as
 * a UnitsFilter. resetUnitsSelection copies the injector size index from the inherited unitsModel
 * into selectedUnitsIndex, which both filter and unfilter read, so it must run before conversions
 * follow a changed selection. A separate ObjectFilter turns a numeric units index into its label.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public final class FuelFlowFilter extends UnitsFilter {
	
	// ====================================================================
	// LABELS AND FACTORIES
	
	public static final String[] FUEL_FLOW_LABEL_LIST = UnitsModel.SELECT_LIST_INJECTOR_SIZE;
	
	static final int indexCcPerMin				= UnitsModel.INDEX_INJECTOR_SIZE_CCPMIN;
	static final int indexLbPerHr				= UnitsModel.INDEX_INJECTOR_SIZE_LBPHR;
	
	// ====================================================================
	// ValueModel filter to return selected units target label
	
	static final ObjectFilter FUEL_FLOW_LABEL_FILTER = new ObjectFilter() {
		public Object filter(Object baseValue) {
			return UnitsModel.getCheckedUnitsLabel(FUEL_FLOW_LABEL_LIST, ((Number)baseValue).intValue());
		}		
		// Labels are display-only, so a write returns the base value unchanged.
		public Object unfilter(Object basevalue, Object targetValue) throws Exception {
			return basevalue;
		}
	};

	// ====================================================================
	// ValueModel filter to translate cc/min to selected fuel flow units
	
	static final int		TYPE_FUEL_FLOW_FROM_CCPM 		= 0;

	static final UnitsFilter FUEL_FLOW_CCPMIN_VALUE_FILTER = new FuelFlowFilter(TYPE_FUEL_FLOW_FROM_CCPM);

	// ====================================================================
	// FILTER FUNCTIONS

	private final int type;
	
	
	
	/**
	 * Any unknown type is coerced to the only supported one, conversion from cc/min.
	 */
	public FuelFlowFilter(int type) {
		switch(type) {
		case TYPE_FUEL_FLOW_FROM_CCPM:
			this.type = type;
			break;
		default:
			this.type = TYPE_FUEL_FLOW_FROM_CCPM;
		}
	}

	public final float filter(float baseValue) {
		switch(type) {
		case TYPE_FUEL_FLOW_FROM_CCPM:
			if (selectedUnitsIndex == indexCcPerMin) {
				return baseValue;
			} else if (selectedUnitsIndex == indexLbPerHr) {
				// Example: 525 cc/min gives 50 lb/hr.
				return baseValue/10.5F;		// value in lb/hr
			}
			break;
		}
		// Reached for an unrecognized units index; Float.MIN_VALUE is the smallest positive float,
		// not a negative number.
		return Float.MIN_VALUE;
	}

	public float unfilter(float baseValue) {
		switch(type) {
		case TYPE_FUEL_FLOW_FROM_CCPM:
			if (selectedUnitsIndex == indexCcPerMin) {
				return baseValue;
			} else if (selectedUnitsIndex == indexLbPerHr) {
				// The inverse of filter: 50 lb/hr gives 525 cc/min.
				return baseValue * 10.5F;		// value in cc/min
			}
			break;
		}
		return Float.MIN_VALUE;		
	}

	@Override
	public void resetUnitsSelection() {
		selectedUnitsIndex = unitsModel.getInjectorSizeIndex();
	}

}
