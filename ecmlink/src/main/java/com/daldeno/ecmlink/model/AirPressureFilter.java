package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.model.ObjectFilter;

public final class AirPressureFilter extends UnitsFilter {

    public static final String[] AIR_PRESSURE_LABEL_LIST = new String[] {
        "-inHg/+psi",
        "psia",
        "-mHg/+kg/cm\u00B2",
        "bar"
    };

    public static final String[] ABSOLUTE_LABEL_LIST = new String[] {
        "psi",
        "psi",
        "kg/cm\u00B2",
        "bar"
    };

    public static final String[] BARO_PRESSURE_LABEL_LIST = new String[] {
        "inHg",
        "psia",
        "mmHg",
        "mbar"
    };

    static final int TYPE_BOOST_FROM_PSIA = 0;
    static final int TYPE_BOOST_FROM_PSIG = 1;
    static final int TYPE_BARO_FROM_PSIA = 2;
    static final int TYPE_ABSOLUTE_FROM_PSIA = 3;

    static final int indexPSI = UnitsModel.INDEX_BOOST_PRESSURE_PSI;
    static final int indexPSIA = UnitsModel.INDEX_BOOST_PRESSURE_PSIA;
    static final int indexKGPCM2 = UnitsModel.INDEX_BOOST_PRESSURE_KGPCM2;
    static final int indexBAR = UnitsModel.INDEX_BOOST_PRESSURE_BAR;

	static final ObjectFilter AIR_PRESSURE_LABEL_FILTER = new ObjectFilter() {
		public Object filter(final Object value) {
            final int index = ((Number)value).intValue();
            return UnitsModel.getCheckedUnitsLabel(AIR_PRESSURE_LABEL_LIST, index);
		}
		public Object unfilter(final Object filtered, final Object filterParameters) throws Exception {
			return filtered;// Done - we do not edit this label
		}
	};

	static final ObjectFilter ABSOLUTE_LABEL_FILTER = new ObjectFilter() {
		public Object filter(final Object value) {
            final int index = ((Number)value).intValue();
            return UnitsModel.getCheckedUnitsLabel(ABSOLUTE_LABEL_LIST, index);
		}
		public Object unfilter(final Object filtered, final Object filterParameters) throws Exception {
			return filtered;// Done - we do not edit this label
		}
	};

	static final ObjectFilter BARO_PRESSURE_LABEL_FILTER = new ObjectFilter() {
		public Object filter(final Object value) {
            final int index = ((Number)value).intValue();
            return UnitsModel.getCheckedUnitsLabel(BARO_PRESSURE_LABEL_LIST, index);
		}
		public Object unfilter(final Object filtered, final Object filterParameters) throws Exception {
			return filtered;// Done - we do not edit this label
		}
	};

    // Air pressure PSIA; type depends on currently selected unit
    static final UnitsFilter AIR_PRESSURE_PSIA_VALUE_FILTER = new AirPressureFilter(TYPE_BOOST_FROM_PSIA);
    // Air pressure PSIG; type depends on currently selected unit
    static final UnitsFilter AIR_PRESSURE_PSIG_VALUE_FILTER = new AirPressureFilter(TYPE_BOOST_FROM_PSIG);
    static final UnitsFilter BARO_PRESSURE_PSIA_VALUE_FILTER = new AirPressureFilter(TYPE_BARO_FROM_PSIA);
    static final UnitsFilter ABSOLUTE_PSIA_VALUE_FILTER = new AirPressureFilter(TYPE_ABSOLUTE_FROM_PSIA);

    private final int type;
    private float altitudeCorrection = 1.0f;

    public AirPressureFilter(int type) {
        super();
        if (type != TYPE_BOOST_FROM_PSIA && type != TYPE_BOOST_FROM_PSIG && type != TYPE_BARO_FROM_PSIA &&
                type != TYPE_ABSOLUTE_FROM_PSIA)
            type = TYPE_BOOST_FROM_PSIA;

        if (type == TYPE_ABSOLUTE_FROM_PSIA)
            altitudeCorrection = 0.0f;

        this.type = type;
    }

    public AirPressureFilter createNewInstance() {
        return new AirPressureFilter(type);
    }

    public void setAltitudeFt(float altitudeFt) {
        if (type == TYPE_ABSOLUTE_FROM_PSIA)
            altitudeCorrection = 0.0f;
        else
            altitudeCorrection = (float)Math.pow(1.0 - 6.88e-6 * altitudeFt, 5.26);
    }

    public int getPreferredPrec() {
        if (selectedUnitsIndex == indexKGPCM2 || selectedUnitsIndex == indexBAR)
            return 2;

        return 1;
    }

    @Override
    public final float filter(final float value) {
        float result;

        if (type == TYPE_BOOST_FROM_PSIA || type == TYPE_ABSOLUTE_FROM_PSIA) {
            // Convert to psig first, unless the selected units are absolute
            result = (selectedUnitsIndex == indexPSIA || (selectedUnitsIndex == indexPSI && type == TYPE_ABSOLUTE_FROM_PSIA))
                ? value
                : convertPSIGToUserBoostUnits(value - 14.696f * altitudeCorrection);
        } else if (type == TYPE_BOOST_FROM_PSIG) {
            result = convertPSIGToUserBoostUnits(value);
        } else if (type == TYPE_BARO_FROM_PSIA) {
            result = convertPSIAToUserBaroUnits(value);
        } else
            result = Float.MIN_VALUE;

        return result;
    }

    @Override
    public float unfilter(final float value) {
        float result;
        if (type == TYPE_BOOST_FROM_PSIA || type == TYPE_ABSOLUTE_FROM_PSIA) {
            // Convert 'value' to psig (or psia, if necessary) first
            result = (selectedUnitsIndex == indexPSIA || (selectedUnitsIndex == indexPSI && type == TYPE_ABSOLUTE_FROM_PSIA))
                    ? value
                    : convertUserBoostUnitsToPSIG(value) + 14.696f * altitudeCorrection;
        } else if (type == TYPE_BOOST_FROM_PSIG) {
            result = convertUserBoostUnitsToPSIG(value);
        } else if (type == TYPE_BARO_FROM_PSIA) {
            result = convertUserBaroToPSIAUnits(value);
        } else
            result = Float.MIN_VALUE;

        return result;
    }

    /**
     * converts the input value from psia to one of inches of hg, psia,
     * mmhg or mbar. Returns Float.MIN_VALUE if no known unit is selected
     */
    private float convertPSIAToUserBaroUnits(final float v) {
        float result = 0;

        if (selectedUnitsIndex == indexPSI) {// Treat as Inches of Hg
            result = v * 2.036f;
        } else if (selectedUnitsIndex == indexPSIA) {
            result = v;
        } else if (selectedUnitsIndex == indexKGPCM2) {
            // Convert to 'mmhg' first
            result = v * 51.715f;
        } else if (selectedUnitsIndex == indexBAR) {
            // Convert to 'mbar' first
            result = v * 68.9458f;
        } else
            result = Float.MIN_VALUE;

        return result;
    }

    /**
     * converts the input value from one of inches of hg, psia, mmhg or
     * mbar to psia. Returns Float.MIN_VALUE if no known unit is selected
     */
    private float convertUserBaroToPSIAUnits(final float v) {
        float result = 0;

        if (selectedUnitsIndex == indexPSI) {
            // Treat input as inches hg
            result = v / 2.036f;
        } else if (selectedUnitsIndex == indexPSIA) {
            result = v;
        } else if (selectedUnitsIndex == indexKGPCM2) {
            // Convert to "psia" first
            result = v / 51.715f;
        } else if (selectedUnitsIndex == indexBAR) {
            // Convert to "psia" first
            result = v / 68.9458f;
        } else
            result = Float.MIN_VALUE;

        return result;
    }

    /**
     * converts the input value from psig to the selected boost units
     * (psia, -inHg/+psi, -mHg/+kg/cm^2 or bar). Returns Float.MIN_VALUE
     * if no known unit is selected
     */
    private final float convertPSIGToUserBoostUnits(final float v) {
        float result;

        if (selectedUnitsIndex == indexPSIA) {
            final float v1 = v + 14.696f * altitudeCorrection;
            result = v1;
        } else if (selectedUnitsIndex == indexPSI) {
            result = (v < 0) ? v * 29.921f / 14.696f
                             : v;
        } else if (selectedUnitsIndex == indexKGPCM2) {
            final float v1 = v < 0
                            ? v * 29.921f / 14.696f *
                                0.0254f
                            : v / 14.22f;
            result = v1;
        } else if (selectedUnitsIndex == indexBAR) {
            final float v1 = v / 14.504f;
            result = v1;
        } else
            result = Float.MIN_VALUE;

        return result;
    }

    /**
     * converts the input value from the selected boost units (psia,
     * -inHg/+psi, -mHg/+kg/cm^2 or bar) to psig. Returns Float.MIN_VALUE
     * if no known unit is selected
     */
    private final float convertUserBoostUnitsToPSIG(final float v) {
        float result;

        if (selectedUnitsIndex == indexPSIA) {
            final float v1 = v - 14.696f * altitudeCorrection;
            result = v1;
        } else if (selectedUnitsIndex == indexPSI) {
            result = (v < 0) ? v / 29.921f * 14.696f
                             : v;
        } else if (selectedUnitsIndex == indexKGPCM2) {
            final float verybadVarName = (v < 0)
                    ? v / 29.921f * 14.696f /
                        0.0254f
                    : v * 14.22f;
            result = verybadVarName;
        } else if (selectedUnitsIndex == indexBAR) {
            final float verybadVarName2 = v * 14.504f;
            result = verybadVarName2;
        } else
            result = Float.MIN_VALUE;

        return result;
    }

    @Override
    public void resetUnitsSelection() {
        selectedUnitsIndex = unitsModel.getBoostPressureIndex();
    }
}
