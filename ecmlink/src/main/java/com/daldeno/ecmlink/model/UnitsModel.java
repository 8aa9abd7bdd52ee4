/*
 * Holds the application-wide choice of display units for seven measurement kinds in one shared
 * instance, each stored as an index into its SELECT_LIST array. Setters store the new index and
 * then fire a JGoodies property change under the matching PROPERTYNAME key, and getBeanAdapter
 * exposes the bean to bound components that observe those changes. restoreFrom reads the indices
 * from a "units" preferences node, resetting any out-of-range value to 0, and storeIn writes them
 * back. Every index starts null, so restoreFrom or all seven setters must run before storeIn or
 * the no-argument getTemperatureUnitsLabel, both of which unbox the values.
 */
package com.daldeno.ecmlink.model;

import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.binding.beans.Model;

import java.util.prefs.Preferences;

public class UnitsModel extends Model {

	/**
	 * Each property name matches a getter and setter pair, which BeanAdapter finds by
	 * introspection. The same names serve as keys in the preferences node.
	 */
	public static final String PROPERTYNAME_AIRFLOW_MASS_INDEX = "airflowMassIndex";
	public static final String PROPERTYNAME_TEMPERATURE_INDEX = "temperatureIndex";
	public static final String PROPERTYNAME_BOOST_PRESSURE_INDEX = "boostPressureIndex";
	public static final String PROPERTYNAME_DISTANCE_INDEX = "distanceIndex";
	public static final String PROPERTYNAME_INJECTOR_SIZE_INDEX = "injectorSizeIndex";
	public static final String PROPERTYNAME_FLUID_PRESSURE_INDEX = "fluidPressureIndex";
	public static final String PROPERTYNAME_AF_MIXTURE_INDEX = "afMixtureIndex";

	// Holds the units selected for airflow mass
	private Integer airflowMassIndex;
	// Holds the units selected for temperature
	private Integer temperatureIndex;
	// Holds the units selected for boost pressure
	private Integer boostPressureIndex;
	// Holds the units selected for distance
	private Integer distanceIndex;
	// Holds the units selected for injector size
	private Integer injectorSizeIndex;
	// Holds the units selected for fluid pressure
	private Integer fuelPressureIndex;
	// Holds the units selected for air/fuel mixture
	private Integer afMixtureIndex;

	/**
	 * Each INDEX constant is the position of its choice in the SELECT_LIST below it; for example,
	 * INDEX_BOOST_PRESSURE_BAR is 3, which selects "bar". They are separate Integer objects, so
	 * compare them with equals or intValue rather than ==.
	 */
	public static final Integer INDEX_AIRFLOW_MASS_GRAMS = new Integer(0);
	public static final Integer INDEX_AIRFLOW_MASS_POUNDS = new Integer(1);
	public static final String[] SELECT_LIST_AIRFLOW_MASS =
		{ "Grams (gm)", "Pounds (lb)" };

	public static final Integer INDEX_TEMPERATURE_F = new Integer(0);
	public static final Integer INDEX_TEMPERATURE_C = new Integer(1);
	public static final String[] SELECT_LIST_TEMPERATURE =
		{ "Farenheit (F)", "Celsius (C)" };

	public static final Integer INDEX_BOOST_PRESSURE_PSI = new Integer(0);
	public static final Integer INDEX_BOOST_PRESSURE_PSIA = new Integer(1);
	public static final Integer INDEX_BOOST_PRESSURE_KGPCM2 = new Integer(2);
	public static final Integer INDEX_BOOST_PRESSURE_BAR = new Integer(3);
	public static final String[] SELECT_LIST_BOOST_PRESSURE =
		{ "psi", "psia", "kg/cm\u00B2", "bar" };

	public static final Integer INDEX_DISTANCE_MILES = new Integer(0);
	public static final Integer INDEX_DISTANCE_KILOMETERS = new Integer(1);
	public static final String[] SELECT_LIST_DISTANCE =
		{ "Miles", "Kilometers" };

	public static final Integer INDEX_INJECTOR_SIZE_CCPMIN = new Integer(0);
	public static final Integer INDEX_INJECTOR_SIZE_LBPHR = new Integer(1);
	public static final String[] SELECT_LIST_INJECTOR_SIZE =
		{ "cc/min", "lb/hr" };
	
	public static final Integer INDEX_FLUID_PRESSURE_PSI = new Integer(0);
	public static final Integer INDEX_FLUID_PRESSURE_KGPCM2 = new Integer(1);
	public static final Integer INDEX_FLUID_PRESSURE_BAR = new Integer(2);
	public static final Integer INDEX_FLUID_PRESSURE_KPA = new Integer(3);
	public static final String[] SELECT_LIST_FLUID_PRESSURE =
		{ "psi", "kg/cm\u00B2", "bar", "kPa" };

	public static final Integer INDEX_AF_MIXTURE_AFR = new Integer(0);
	public static final Integer INDEX_AF_MIXTURE_LAMBDA = new Integer(1);
	public static final String[] SELECT_LIST_AF_MIXTURE =
		{ "A/F Ratio", "Lambda" };
	
	/**
	 * Indexed the same way as SELECT_LIST_TEMPERATURE: 0 gives the Fahrenheit label and 1 the
	 * Celsius label.
	 */
	public static final String[] LABEL_LIST_TEMPERATURE = { "\u00B0F", "\u00B0C" };
	
	// Singleton instance
	static UnitsModel instance = null;

	protected BeanAdapter adapter;

	private UnitsModel() {
	}

	/**
	 * Synchronized so that threads racing on the first call all receive the same instance.
	 */
	public static synchronized UnitsModel getInstance()	{
		if (instance == null)
			instance = new UnitsModel();
		return instance;
	}

	/**
	 * Builds one adapter on the first request and returns it afterwards. The true flag makes it
	 * listen to this bean's property changes, so bound values refresh when a setter fires.
	 */
	public synchronized BeanAdapter getBeanAdapter() {
		if (adapter == null)
			adapter = new BeanAdapter(this, true);
			// true: observe changes of this bean
		return adapter;
	}
	
	public static final String getTemperatureUnitsLabel(int selectedUnits) {
		return getCheckedUnitsLabel(LABEL_LIST_TEMPERATURE, selectedUnits);
	}
	
	/**
	 * Returns "ERR" instead of throwing for an index outside the list: for a two-entry list, -1
	 * and 2 both give "ERR". A null list throws NullPointerException when its length is read.
	 */
	public static final String getCheckedUnitsLabel(String[] labelList, int unitIndex)
	{
		if ((unitIndex < 0) || (unitIndex >= labelList.length))
			return "ERR";
		else
			return labelList[unitIndex];
	}
	
	/**
	 * Unboxes the temperature index, so it throws NullPointerException if that index was never
	 * set.
	 */
	public String getTemperatureUnitsLabel()
	{
		return getTemperatureUnitsLabel(getTemperatureIndex().intValue());
	}

	public Integer getAirflowMassIndex() {
		return airflowMassIndex;
	}

	/**
	 * Each setter assigns the field before firing, so listeners that call the getter during the
	 * event see the new value. The event's old value is the previous index, which is null on the
	 * first call.
	 */
	public void setAirflowMassIndex(Integer newVal) {
		Integer oldVal = airflowMassIndex;
		airflowMassIndex = newVal;
		firePropertyChange(PROPERTYNAME_AIRFLOW_MASS_INDEX, oldVal, newVal);
	}

	public Integer getTemperatureIndex()
	{
		return temperatureIndex;
	}

	public void setTemperatureIndex(Integer index)
	{
		Integer oldValue = temperatureIndex;
		temperatureIndex = index;
		firePropertyChange(PROPERTYNAME_TEMPERATURE_INDEX, oldValue, index);
	}
	
	public Integer getBoostPressureIndex()
	{
		return boostPressureIndex;
	}
	
	public void setBoostPressureIndex(Integer newVal)
	{
		Integer oldVal = boostPressureIndex;
		boostPressureIndex = newVal;
		firePropertyChange(PROPERTYNAME_BOOST_PRESSURE_INDEX, oldVal, newVal);
	}
	
	public Integer getDistanceIndex()
	{
		return distanceIndex;
	}
	
	public void setDistanceIndex(Integer newVal) {
		Integer oldVal = distanceIndex;
		distanceIndex = newVal;
		firePropertyChange(PROPERTYNAME_DISTANCE_INDEX, oldVal, newVal);
	}
	
	public Integer getInjectorSizeIndex()
	{
		return injectorSizeIndex;
	}
	
	public void setInjectorSizeIndex(Integer newVal)
	{
		Integer oldVal = injectorSizeIndex;
		injectorSizeIndex = newVal;
		firePropertyChange(PROPERTYNAME_INJECTOR_SIZE_INDEX, oldVal, newVal);
	}
	
	public Integer getFluidPressureIndex()
	{
		return fuelPressureIndex;
	}
	
	public void setFluidPressureIndex(Integer newVal)
	{
		Integer oldVal = fuelPressureIndex;
		fuelPressureIndex = newVal;
		firePropertyChange(PROPERTYNAME_FLUID_PRESSURE_INDEX, oldVal, newVal);
	}
	
	public Integer getAfMixtureIndex()
	{
		return afMixtureIndex;
	}
	
	public void setAfMixtureIndex(Integer newVal)
	{
		Integer oldVal = afMixtureIndex;
		afMixtureIndex = newVal;
		firePropertyChange(PROPERTYNAME_AF_MIXTURE_INDEX, oldVal, newVal);
	}

	/**
	 * Preferences.node creates the "units" node if it is absent. Each setter fires its own
	 * property change, so bound listeners update while the restore runs.
	 */
	public void restoreFrom(Preferences p) {
		Preferences n = p.node("units");

		setAirflowMassIndex(getIndexProperty(n, UnitsModel.PROPERTYNAME_AIRFLOW_MASS_INDEX, UnitsModel.SELECT_LIST_AIRFLOW_MASS.length));
		setTemperatureIndex(getIndexProperty(n, UnitsModel.PROPERTYNAME_TEMPERATURE_INDEX, UnitsModel.SELECT_LIST_TEMPERATURE.length));
		setBoostPressureIndex(getIndexProperty(n, UnitsModel.PROPERTYNAME_BOOST_PRESSURE_INDEX, UnitsModel.SELECT_LIST_BOOST_PRESSURE.length));
		setDistanceIndex(getIndexProperty(n, UnitsModel.PROPERTYNAME_DISTANCE_INDEX, UnitsModel.SELECT_LIST_DISTANCE.length));
		setInjectorSizeIndex(getIndexProperty(n, UnitsModel.PROPERTYNAME_INJECTOR_SIZE_INDEX, UnitsModel.SELECT_LIST_INJECTOR_SIZE.length));
		setFluidPressureIndex(getIndexProperty(n, UnitsModel.PROPERTYNAME_FLUID_PRESSURE_INDEX, UnitsModel.SELECT_LIST_FLUID_PRESSURE.length));
		setAfMixtureIndex(getIndexProperty(n, UnitsModel.PROPERTYNAME_AF_MIXTURE_INDEX, UnitsModel.SELECT_LIST_AF_MIXTURE.length));
	}
	
	/**
	 * A missing key, or a stored value that isn't an integer, falls back to 0 through getInt's
	 * default, and anything outside 0..numChoices-1 is then also reset to 0. For example, a stored
	 * 5 or -1 for the two-choice temperature list both restore as 0.
	 */
	private Integer getIndexProperty(Preferences n, String key, int numChoices) {
		int result = n.getInt(key, 0);
		if (result < 0) result = 0;
		if (result >= numChoices) result = 0;
		return new Integer(result);
	}

	/**
	 * Writes the same node and keys that restoreFrom reads. A null index throws
	 * NullPointerException at that point, leaving only the keys before it written.
	 */
	public void storeIn(Preferences p) {
		Preferences n = p.node("units");
		n.putInt(UnitsModel.PROPERTYNAME_AIRFLOW_MASS_INDEX,
				getAirflowMassIndex().intValue());
		n.putInt(UnitsModel.PROPERTYNAME_TEMPERATURE_INDEX,
				getTemperatureIndex().intValue());
		n.putInt(UnitsModel.PROPERTYNAME_BOOST_PRESSURE_INDEX,
				getBoostPressureIndex().intValue());
		n.putInt(UnitsModel.PROPERTYNAME_DISTANCE_INDEX,
				getDistanceIndex().intValue());
		n.putInt(UnitsModel.PROPERTYNAME_INJECTOR_SIZE_INDEX,
				getInjectorSizeIndex().intValue());
		n.putInt(UnitsModel.PROPERTYNAME_FLUID_PRESSURE_INDEX,
				getFluidPressureIndex().intValue());
		n.putInt(UnitsModel.PROPERTYNAME_AF_MIXTURE_INDEX,
				getAfMixtureIndex().intValue());
	}
	
}
