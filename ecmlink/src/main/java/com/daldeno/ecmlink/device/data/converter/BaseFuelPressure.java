/*
 * Adds atmospheric pressure to the two inputs to give an absolute fuel pressure in psia. loopReset
 * derives the atmospheric term from the altitude preference, and the sea-level value is used until
 * it runs. A copy also starts from sea level, because the field is not copied.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Fuel pressure converter that returns an absolute value.
 * The atmospheric pressure is derived from the altitude preference.
 */
public class BaseFuelPressure extends Converter {

    private static final float AIR_PRESSURE_AT_SEALEVEL = 14.695F; // psia

    /**
     * Read by convert and rewritten on every loopReset.
     */
    float atmPressPSI = AIR_PRESSURE_AT_SEALEVEL;


    public BaseFuelPressure(final DataObject desc) {
        super(desc.getNodeKey(), 2);
    }

    protected BaseFuelPressure(final BaseFuelPressure toCopy) {
        super(toCopy);
    }

    @Override
    public Converter createCopy() {
        return new BaseFuelPressure(this);
    }

    @Override
    protected float convert(double flexDouble) {
        final float pressPsid = inputBin[0];
        final float manifoldPress = inputBin[1];
        // absolute pressure = atmospheric pressure + second input + first input
        final float pressPsia = atmPressPSI + manifoldPress + pressPsid;
        return pressPsia;
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
        // Barometric approximation: 0 ft gives 14.695 psia, and 5000 ft gives 14.695 * (1 -
        // 0.0344)^5.26 ≈ 12.2 psia.
        atmPressPSI = AIR_PRESSURE_AT_SEALEVEL * (float)Math.pow(1. - 6.88e-6 * ConverterPrefs.getAltitudeFeet(dataPrefs), 5.26); // psia
    }

    @Override
    public void addEditPrefsSections(final List prefsSections, final DataPreferences dataPrefs) {
        List editPrefs = new ArrayList();
        ConverterPrefs.addAltitudeEditPrefs(editPrefs, dataPrefs);
        prefsSections.add( new EditPrefsSection("Air pressure", editPrefs) );
    }
}
