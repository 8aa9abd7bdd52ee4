/*
 * Scales one airflow input by 26 over engine displacement. Displacement is taken from preferences
 * at each loopReset, and 2 litres is used until then. The edit-prefs hook offers the displacement
 * setting under an Engine section.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Estimates boost from airflow(g/s) and engine displacement.
 */
public class BoostEst extends Converter {
    float displacement = 2F;
    
    public BoostEst(final DataObject desc) {
        super(desc.getNodeKey(), 1);
    }

    protected BoostEst(final BoostEst toCopy) {
        super(toCopy);
        // The copy keeps this displacement until its own loopReset reloads it.
        this.displacement = toCopy.displacement;
    }

    @Override
    public Converter createCopy() {
        return new BoostEst(this);
    }

    @Override
    protected float convert(double flexDouble) {
        final float airflowGmSec = inputBin[0];
        // With the default 2 litres this is airflow * 13, so 100 g/s gives 1300. A displacement of
        // 0 gives an infinite or NaN float rather than an exception.
        return airflowGmSec * 13F * 2F / displacement;
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
        displacement = ConverterPrefs.getDisplacementLiters(dataPrefs);
    }

    @Override
    public void addEditPrefsSections(final List prefsSections, final DataPreferences dataPrefs) {
        List editPrefs = new ArrayList();
        ConverterPrefs.addDisplacementEditPrefs(editPrefs, dataPrefs);
        prefsSections.add( new EditPrefsSection("Engine", editPrefs) );
    }
}
