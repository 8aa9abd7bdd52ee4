/*
 * Display-units converter that, when the inherited value filter is an AirPressureFilter, replaces
 * it with a private instance and keeps a typed handle to it. loopReset passes the altitude
 * preference into that filter. applyOverrides sets the display precision to the filter's preferred
 * precision, and the edit-prefs hook offers the altitude setting. With any other filter type the
 * handle is null and both adjustments are skipped.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.model.AirPressureFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Display units for air pressure, adjusted by the altitude preference.
 */
public class AirPressureUnits extends DisplayUnits {

    /**
     * Points at the same object as unitsValueFilter when the filter type matches, so altitude set
     * here reaches the filter the superclass uses; null otherwise.
     */
    final AirPressureFilter airPressureValueFilter;

    public AirPressureUnits(final DataObject desc) {
        super(desc);
        if (unitsValueFilter instanceof AirPressureFilter) {
            // use an own copy of the filter
            this.unitsValueFilter = airPressureValueFilter = ((AirPressureFilter) unitsValueFilter).createNewInstance();
        }
        else {
            this.airPressureValueFilter = null;
        }
    }

    /**
     * The copy gets its own filter instance, so changing altitude on one does not affect the
     * other.
     */
    public AirPressureUnits(final AirPressureUnits toCopy) {
        super(toCopy);
        if (unitsValueFilter instanceof AirPressureFilter) {
            // use an own copy of the filter
            this.unitsValueFilter = airPressureValueFilter = ((AirPressureFilter) unitsValueFilter).createNewInstance();
        }
        else {
            this.airPressureValueFilter = null;
        }
    }

    @Override
    public Converter createCopy() {
        return new AirPressureUnits(this);
    }

    @Override
    public void applyOverrides(final DisplayChainDesc chainDesc) {
        super.applyOverrides(chainDesc);
        if (airPressureValueFilter != null) {
            chainDesc.setPrec( new Integer(airPressureValueFilter.getPreferredPrec()) );
        }
    }

    @Override
    public void addEditPrefsSections(final List prefsSections, final DataPreferences dataPrefs) {
        List editPrefs = new ArrayList();
        ConverterPrefs.addAltitudeEditPrefs(editPrefs, dataPrefs);
        prefsSections.add( new EditPrefsSection("Air pressure", editPrefs) );

    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
        // Superclass reset runs first, then the altitude is set on the filter.
        super.loopReset(dataPrefs);
        if (airPressureValueFilter != null) {
            airPressureValueFilter.setAltitudeFt( ConverterPrefs.getAltitudeFeet(dataPrefs) );
        }
    }

}
