/*
 * Supplies shared filter objects for speed, airflow mass, feet-scale distance and mileage. Four
 * label filters turn a units index into a short unit label, and four value filters convert raw
 * readings into the user's selected units and back. Each value filter copies a units index from
 * the shared units model in resetUnitsSelection, and its filter and unfilter methods read only
 * that copy, so a change of units takes effect only after the reset is called. Speed, feet and
 * mileage follow the distance selection, while airflow follows the airflow-mass selection.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public class UnitsMiscHelper {
	/**
	 * Each label list has two entries; entry 1 is the label for the converted unit that the
	 * matching value filter below produces when index 1 is selected.
	 */
	public static final String[] LABEL_LIST_SPEED = { "mph", "km/h" };
	public static final String[] LABEL_LIST_AIRFLOWMASS = { "gm/s", "lb/m" };
	public static final String[] LABEL_LIST_DISTANCE_FEET = { "ft", "m" };
	public static final String[] LABEL_LIST_MILEAGE = { "mpg", "kpl" };
	
	/**
	 * Kept as primitive ints so the == tests in the filters compare numeric values rather than
	 * Integer references.
	 */
	static final int indexDistanceKm = UnitsModel.INDEX_DISTANCE_KILOMETERS.intValue();
	static final int indexAirflowLb = UnitsModel.INDEX_AIRFLOW_MASS_POUNDS.intValue();
	
	/**
	 * Maps a Number index to its label, giving "ERR" for an out-of-range index; a non-Number input
	 * throws ClassCastException. unfilter hands back its input unchanged, so these filters are
	 * display-only.
	 */
	static final ObjectFilter SPEED_LABEL_FILTER = new ObjectFilter() {
		@Override
		public Object filter(Object o) {
			return UnitsModel.getCheckedUnitsLabel(LABEL_LIST_SPEED, ((Number)o).intValue());
		}
		@Override
		public Object unfilter(Object o, Object oldo) throws Exception {
			return o;
		}
	};
	static final ObjectFilter AIRFLOWMASS_LABEL_FILTER = new ObjectFilter() {
		@Override
		public Object filter(Object o) {
			return UnitsModel.getCheckedUnitsLabel(LABEL_LIST_AIRFLOWMASS, ((Number)o).intValue());
		}
		@Override
		public Object unfilter(Object o, Object oldo) throws Exception {
			return o;
		}
	};
	
	static final ObjectFilter DISTANCE_FEET_LABEL_FILTER = new ObjectFilter() {
		@Override
		public Object filter(Object o) {
			return UnitsModel.getCheckedUnitsLabel(LABEL_LIST_DISTANCE_FEET, ((Number)o).intValue());
		}
		@Override
		public Object unfilter(Object o, Object oldo) throws Exception {
			return o;
		}
	};
	
	static final ObjectFilter MILEAGE_LABEL_FILTER = new ObjectFilter() {
		@Override
		public Object filter(Object o) {
			return UnitsModel.getCheckedUnitsLabel(LABEL_LIST_MILEAGE, ((Number)o).intValue());
		}
		@Override
		public Object unfilter(Object o, Object oldo) throws Exception {
			return o;
		}
	};
	
	/**
	 * Example with kilometers selected: 60 mph filters to about 96.56 km/h, and unfilter divides
	 * by the same factor to get 60 back.
	 */
	static final UnitsFilter SPEED_MPH_VALUE_FILTER = new UnitsFilter() {
		@Override
		public final void resetUnitsSelection()
		{
			selectedUnitsIndex = unitsModel.getDistanceIndex();
		}

		@Override
		public final float filter(float raw) {
			if (selectedUnitsIndex == indexDistanceKm)
				return raw * 1.609344f;
			else
				return raw;
		}
		@Override
		public final float unfilter(float filtered) {
			if (selectedUnitsIndex == indexDistanceKm)
				return filtered / 1.609344f;
			else
				return filtered;
		}
	};
	
	/**
	 * With pounds selected, 75.6 gm/s filters to 10 lb/m and unfilter multiplies back; any other
	 * index passes values through unchanged.
	 */
	static final UnitsFilter AIRFLOWMASS_GMPS_VALUE_FILTER = new UnitsFilter() {
		@Override
		public final void resetUnitsSelection()
		{
			selectedUnitsIndex = unitsModel.getAirflowMassIndex();
		}

		@Override
		public final float filter(float raw) {
			if (selectedUnitsIndex == indexAirflowLb)
				return raw / 7.56f;
			else
				return raw;
		}
		@Override
		public final float unfilter(float filtered) {
			if (selectedUnitsIndex == indexAirflowLb)
				return filtered * 7.56f;
			else
				return filtered;
		}
	};
	
	/**
	 * Follows the distance selection: with kilometers chosen, 100 ft becomes 30.48 m.
	 */
	static final UnitsFilter DISTANCE_FEET_VALUE_FILTER = new UnitsFilter() {
		@Override
		public final void resetUnitsSelection()
		{
			selectedUnitsIndex = unitsModel.getDistanceIndex();
		}

		@Override
		public final float filter(float raw) {
			if (selectedUnitsIndex == indexDistanceKm)
				return raw * 0.3048f;
			else
				return raw;
		}
		@Override
		public final float unfilter(float filtered) {
			if (selectedUnitsIndex == indexDistanceKm)
				return filtered / 0.3048f;
			else
				return filtered;
		}
	};
	
	static final UnitsFilter MILEAGE_MPG_VALUE_FILTER = new UnitsFilter() {
		@Override
		public final void resetUnitsSelection()
		{
			selectedUnitsIndex = unitsModel.getDistanceIndex();
		}

		@Override
		public final float filter(float raw) {
			// Both branches cap at 999.9, so 30 mpg becomes about 12.75 kpl, while 3000 mpg
			// becomes 999.9 in either mode.
			if (selectedUnitsIndex == indexDistanceKm)
				// mpg to kpl, capped for display
				return Math.min(999.9f, raw * 0.42514372f);
			else
				return Math.min(999.9f, raw);
		}
		@Override
		public final float unfilter(float filtered) {
			// No cap is applied on the way back, so a capped display value of 999.9 kpl converts
			// to about 2352 mpg rather than to the original raw reading.
			if (selectedUnitsIndex == indexDistanceKm)
				// kpl to mpg
				return filtered / 0.42514372f;
			else
				return filtered;
		}
	};
	
}
