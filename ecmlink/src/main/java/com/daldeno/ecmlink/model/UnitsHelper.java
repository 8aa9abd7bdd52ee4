package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;
import com.daldeno.ecmlink.util.model.PropertyConnector2;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.daldeno.ecmlink.util.model.WeakListeners;
import com.jgoodies.binding.value.AbstractValueModel;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;

// Maps unit types to UnitsModel properties, label filters and conversion filters
public class UnitsHelper {

    // use when unit type has a value temp
    static public final String TYPE_TEMPERATURE_FROM_F = "typeTemperatureFromF";
    static public final String TYPE_TEMPERATURE_FROM_C = "typeTemperatureFromC";


    // not a direct temperature value, an offset of such
    static public final String TYPE_OFFSET_TEMPERATURE_FROM_F = "typeOffsetTemperatureFromF";

    // use when unit type has a value miles/hour
    static public final String TYPE_SPEED_FROM_MPH = "typeSpeedFromMPH";
    // use when the value is gram/sec
    static public final String TYPE_AIRFLOW_FROM_GMPS = "typeAirflowFromGMPS";

    // use when unit type has a value of air pressure in psi
    static public final String TYPE_AIRPRESSURE_FROM_PSIA = "typeAirPressureFromPSIA";
    static public final String TYPE_AIRPRESSURE_FROM_PSIG = "typeAirPressureFromPSIG";
    static public final String TYPE_ABSOLUTEAIR_FROM_PSIA = "typeAbsoluteAirFromPSIA";

    // use when unit type has a value in feet
    static public final String TYPE_DISTANCE_FROM_FEET = "typeDistanceFromFeet";

    // use when unit type has a value in AF mixture
    static public final String TYPE_AFMIXTURE_FROM_LAMBDA = "typeAFMixtureFromLambda";

    // use when unit type has a value of psi in absolute format
    static public final String TYPE_BAROPRESSURE_FROM_PSIA = "typeBaroPressureFromPSIA";

    // use when unit type has a value of psi in gage format
    static public final String TYPE_FLUIDPRESSURE_FROM_PSIG = "typeFluidPressureFromPSIG";

    // use when unit type has a value of cc/min
    static public final String TYPE_FUELFLOW_FROM_CCPM = "typeFuelFlowFromCCPM";

    // use when unit type has a value of mpg
    static public final String TYPE_MILEAGE_FROM_MPG = "typeMileageFromMPG";

    /**
     * Keep this in step with the three lookup maps below; a type missing from a map gets null back
     * from that lookup.
     */
    public static final String[] ALL_TYPES = new String[]{
            TYPE_TEMPERATURE_FROM_F, TYPE_TEMPERATURE_FROM_C, TYPE_OFFSET_TEMPERATURE_FROM_F,
            TYPE_SPEED_FROM_MPH, TYPE_AIRFLOW_FROM_GMPS,
            TYPE_AIRPRESSURE_FROM_PSIA, TYPE_AIRPRESSURE_FROM_PSIG, TYPE_BAROPRESSURE_FROM_PSIA,
            TYPE_ABSOLUTEAIR_FROM_PSIA,
            TYPE_DISTANCE_FROM_FEET, TYPE_AFMIXTURE_FROM_LAMBDA,
            TYPE_FLUIDPRESSURE_FROM_PSIG, TYPE_FUELFLOW_FROM_CCPM, TYPE_MILEAGE_FROM_MPG
    };

    /**
     * The maps are filled lazily on first use; every method that touches them is synchronized on
     * the class.
     */
    private static final Map labelProducers = new TreeMap(); // ValueModelPlug by type; reused by label consumers
    private static final Map indexNameMap = new TreeMap(); // map from type to UnitsModel property of index
    private static final Map labelFilterMap = new TreeMap(); // map from type to label ObjectFilter
    private static final Map valueFilterMap = new TreeMap(); // map from type to conversion UnitsFilter

    // a convinience routines, we only need to select the installFilter and addFilter
    public static synchronized ObjectFilter installFilter(ValueModelPlug plug, String type) {
        ObjectFilter filter = getConversionValueFilter(type);

        return installFilter(plug, filter, type);
    }

    public static synchronized ObjectFilter installFilter(ValueModelPlug plug, ObjectFilter filter, String type) {
        if (filter != null) {
            // The filter goes in at index 0 so the units conversion runs before any filters
            // already on the plug.
            plug.addObjectFilter(0, filter);

            // this assumes all units for conversion are on the units list model. We fire local contents changed on local valuemodel vs. whole thing
            String pn = getUnitsModelIndexPropertyName(type);

            UnitsModel um = UnitsModel.getInstance();
            // The plug's local value is reset whenever the matching units index changes, so shown
            // values are converted again.
            WeakListeners.addPropertyChangeListener(plug.getLocalValueResetListener(), um, pn);
        }
        return filter;
    }

    // this is for adding a filter WITHOUT registering a local value reset lisener
    public static synchronized ObjectFilter addFilter(ValueModelPlug plug, String type) {
        ObjectFilter filter = getConversionValueFilter(type);

        if (filter != null)
            plug.addObjectFilter(filter);

        return filter;
    }

    // routine to obtain an associated units label without creating the JLabel
    public static synchronized String getUnitsLabel(String type) {
        // "ERR" is returned when the type has no label filter or no units property.
        String label = "ERR";

        String pn = getUnitsModelIndexPropertyName(type);
        ObjectFilter filter = getLabelFilter(type);

        if (filter != null && pn != null)
            label = (String) filter.filter(UnitsModel.getInstance().getBeanAdapter().getValueModel(pn).getValue());

        return label;
    }

    // a conveniance routine that creates a JLabel providing and associated units label
    public static synchronized JLabel createJLabel(String type) {
        // create the label working off of the same plug as the value to always be in synch
        ValueModelPlug plug = UnitsHelper.getLabelModelPlug(type);

        JLabel label = new JLabel();

        // The label follows the shared plug, so every label of one type changes together when the
        // units change.
        new PropertyConnector2(plug, "value", true, label, "text", false).updateProperty2();

        return label;
    }

    // a conveniance routine that creates a JLabel providing and associated units label, with a configurable prefix and suffix
    public static synchronized JLabel createJLabel(String type, String prefix, String suffix) {
        ValueModelPlug plug = UnitsHelper.getLabelModelPlug(type);

        // set up custom JLabel that wraps text changes and adds prefix and suffix
        final MyWrappedLabel label = new MyWrappedLabel(prefix, suffix);

        new PropertyConnector2(plug, "value", true, label, "text", false).updateProperty2();

        return label;
    }

    /**
     * One plug is cached per type and never unplugged, so all label consumers share it for the
     * life of the program.
     */
    public static synchronized ValueModelPlug getLabelModelPlug(String type) {
        ValueModelPlug labelPlug = (ValueModelPlug) labelProducers.get(type);

        if (labelPlug == null) {
            String pn = getUnitsModelIndexPropertyName(type);
            AbstractValueModel vm = UnitsModel.getInstance().getBeanAdapter().getValueModel(pn);
            ArrayList filters = new ArrayList();
            ObjectFilter filter = getLabelFilter(type);
            if (filter != null)
                filters.add(filter);
            labelPlug = new ValueModelPlug(vm, filters, true);
            labelPlug.setAutoUnplug(false);
            // save for other label consumers
            labelProducers.put(type, labelPlug);
        }
        return labelPlug;
    }

    // helpers that maintain key information in one map vs. many switch statements

    // map type to a unitsModel property
    public static synchronized String getUnitsModelIndexPropertyName(String type) {
        // Several types share one property, for example both speed and mileage follow
        // distanceIndex.
        if (indexNameMap.size() == 0) {
            indexNameMap.put(TYPE_TEMPERATURE_FROM_F, "temperatureIndex");
            indexNameMap.put(TYPE_TEMPERATURE_FROM_C, "temperatureIndex");
            indexNameMap.put(TYPE_OFFSET_TEMPERATURE_FROM_F, "temperatureIndex");
            indexNameMap.put(TYPE_SPEED_FROM_MPH, "distanceIndex");
            indexNameMap.put(TYPE_AIRFLOW_FROM_GMPS, "airflowMassIndex");
            indexNameMap.put(TYPE_AIRPRESSURE_FROM_PSIA, "boostPressureIndex");
            indexNameMap.put(TYPE_AIRPRESSURE_FROM_PSIG, "boostPressureIndex");
            indexNameMap.put(TYPE_BAROPRESSURE_FROM_PSIA, "boostPressureIndex");
            indexNameMap.put(TYPE_ABSOLUTEAIR_FROM_PSIA, "boostPressureIndex");
            indexNameMap.put(TYPE_DISTANCE_FROM_FEET, "distanceIndex");
            indexNameMap.put(TYPE_AFMIXTURE_FROM_LAMBDA, "afMixtureIndex");
            indexNameMap.put(TYPE_FLUIDPRESSURE_FROM_PSIG, "fluidPressureIndex");
            indexNameMap.put(TYPE_FUELFLOW_FROM_CCPM, "injectorSizeIndex");
            indexNameMap.put(TYPE_MILEAGE_FROM_MPG, "distanceIndex");
        }
        return (String) indexNameMap.get(type);
    }


    // map type to a label filter
    public static synchronized ObjectFilter getLabelFilter(String type) {
        if (labelFilterMap.size() == 0) {
            labelFilterMap.put(TYPE_TEMPERATURE_FROM_F, UnitsTemperatureHelper.TEMPERATURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_TEMPERATURE_FROM_C, UnitsTemperatureHelper.TEMPERATURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_OFFSET_TEMPERATURE_FROM_F, UnitsTemperatureHelper.TEMPERATURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_SPEED_FROM_MPH, UnitsMiscHelper.SPEED_LABEL_FILTER);
            labelFilterMap.put(TYPE_AIRFLOW_FROM_GMPS, UnitsMiscHelper.AIRFLOWMASS_LABEL_FILTER);
            labelFilterMap.put(TYPE_AIRPRESSURE_FROM_PSIA, AirPressureFilter.AIR_PRESSURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_AIRPRESSURE_FROM_PSIG, AirPressureFilter.AIR_PRESSURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_BAROPRESSURE_FROM_PSIA, AirPressureFilter.BARO_PRESSURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_ABSOLUTEAIR_FROM_PSIA, AirPressureFilter.ABSOLUTE_LABEL_FILTER);
            labelFilterMap.put(TYPE_DISTANCE_FROM_FEET, UnitsMiscHelper.DISTANCE_FEET_LABEL_FILTER);
            labelFilterMap.put(TYPE_AFMIXTURE_FROM_LAMBDA, LambdaFilter.AF_MIXTURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_FLUIDPRESSURE_FROM_PSIG, FuelPressureFilter.FLUID_PRESSURE_LABEL_FILTER);
            labelFilterMap.put(TYPE_FUELFLOW_FROM_CCPM, FuelFlowFilter.FUEL_FLOW_LABEL_FILTER);
            labelFilterMap.put(TYPE_MILEAGE_FROM_MPG, UnitsMiscHelper.MILEAGE_LABEL_FILTER);
        }
        return (ObjectFilter) labelFilterMap.get(type);
    }

    // map a conversion filter
    public static synchronized UnitsFilter getConversionValueFilter(String type) {
        if (valueFilterMap.size() == 0) {
            valueFilterMap.put(TYPE_TEMPERATURE_FROM_F, UnitsTemperatureHelper.TEMPERATURE_F_VALUE_FILTER);
            valueFilterMap.put(TYPE_TEMPERATURE_FROM_C, UnitsTemperatureHelper.TEMPERATURE_C_VALUE_FILTER);
            valueFilterMap.put(TYPE_OFFSET_TEMPERATURE_FROM_F, UnitsTemperatureHelper.OFFSET_TEMPERATURE_F_VALUE_FILTER);
            valueFilterMap.put(TYPE_SPEED_FROM_MPH, UnitsMiscHelper.SPEED_MPH_VALUE_FILTER);
            valueFilterMap.put(TYPE_AIRFLOW_FROM_GMPS, UnitsMiscHelper.AIRFLOWMASS_GMPS_VALUE_FILTER);
            valueFilterMap.put(TYPE_AIRPRESSURE_FROM_PSIA, AirPressureFilter.AIR_PRESSURE_PSIA_VALUE_FILTER);
            valueFilterMap.put(TYPE_AIRPRESSURE_FROM_PSIG, AirPressureFilter.AIR_PRESSURE_PSIG_VALUE_FILTER);
            valueFilterMap.put(TYPE_BAROPRESSURE_FROM_PSIA, AirPressureFilter.BARO_PRESSURE_PSIA_VALUE_FILTER);
            valueFilterMap.put(TYPE_ABSOLUTEAIR_FROM_PSIA, AirPressureFilter.ABSOLUTE_PSIA_VALUE_FILTER);
            valueFilterMap.put(TYPE_DISTANCE_FROM_FEET, UnitsMiscHelper.DISTANCE_FEET_VALUE_FILTER);
            valueFilterMap.put(TYPE_AFMIXTURE_FROM_LAMBDA, LambdaFilter.AF_MIXTURE_VALUE_FILTER);
            valueFilterMap.put(TYPE_FLUIDPRESSURE_FROM_PSIG, FuelPressureFilter.FUEL_PRESSURE_PSIG_VALUE_FILTER);
            valueFilterMap.put(TYPE_FUELFLOW_FROM_CCPM, FuelFlowFilter.FUEL_FLOW_CCPMIN_VALUE_FILTER);
            valueFilterMap.put(TYPE_MILEAGE_FROM_MPG, UnitsMiscHelper.MILEAGE_MPG_VALUE_FILTER);
        }
        return (UnitsFilter) valueFilterMap.get(type);
    }

    /**
     * getText returns the prefixed and suffixed text, but the component is given only the bare
     * text.
     */
    public final static class MyWrappedLabel extends JLabel {
        final String prefix;
        final String suffix;
        String myText = ""; // need to record value

        public MyWrappedLabel(String inPrefix, String inSuffix) {
            super();
            prefix = inPrefix;
            suffix = inSuffix;
        }

        public final void setText(String text) {
            myText = prefix + text + suffix;
            super.setText(text);
        }

        public final String getText() {
            return myText;
        }
    }


}
