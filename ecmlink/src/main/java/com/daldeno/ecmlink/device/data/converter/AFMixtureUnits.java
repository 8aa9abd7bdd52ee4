/*
 * Display-units converter that, when the inherited value filter is a LambdaFilter, swaps in a
 * private instance of that filter and keeps a typed handle so the filter can be tuned. loopReset
 * pushes the stoichiometric ratio from preferences into the filter. applyOverrides makes the
 * display precision follow the filter's preferred precision, and the edit-prefs hook offers the
 * ratio setting. With any other filter type the typed handle stays null and both tuning steps are
 * skipped.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.model.LambdaFilter;

import java.util.ArrayList;
import java.util.List;

public class AFMixtureUnits extends DisplayUnits {

    /**
     * Same object as unitsValueFilter when that filter is a LambdaFilter, otherwise null; setting
     * the ratio through it changes the filter the superclass applies.
     */
    final LambdaFilter lambdaValueFilter;

    public AFMixtureUnits(final DataObject desc) {
        super(desc);
        if (unitsValueFilter instanceof LambdaFilter) {
            // use an own copy of the filter
            this.unitsValueFilter = lambdaValueFilter = ((LambdaFilter) unitsValueFilter).createNewInstance();
        }
        else {
            this.lambdaValueFilter = null;
        }
    }

    /**
     * Repeats the swap so a copy never tunes the filter of the instance it was copied from.
     */
    public AFMixtureUnits(final AFMixtureUnits toCopy) {
        super(toCopy);
        if (unitsValueFilter instanceof LambdaFilter) {
            // use an own copy of the filter
            this.unitsValueFilter = lambdaValueFilter = ((LambdaFilter) unitsValueFilter).createNewInstance();
        }
        else {
            this.lambdaValueFilter = null;
        }
    }

    @Override
    public Converter createCopy() {
        return new AFMixtureUnits(this);
    }

    @Override
    public void applyOverrides(final DisplayChainDesc chainDesc) {
        super.applyOverrides(chainDesc);
        if (lambdaValueFilter != null) {
            chainDesc.setPrec( new Integer(lambdaValueFilter.getPreferredPrec()) );
        }
    }

    @Override
    public void addEditPrefsSections(final List prefsSections, final DataPreferences dataPrefs) {
        List editPrefs = new ArrayList();
        ConverterPrefs.addStoichRatioEditPrefs(editPrefs, dataPrefs);
        prefsSections.add( new EditPrefsSection("A/F ratio display", editPrefs) );
    }

    @Override
    public void loopReset(final DataPreferences dataPrefs) {
        // Superclass reset runs first, then the ratio is set on the filter.
        super.loopReset(dataPrefs);
        if (lambdaValueFilter != null) {
            lambdaValueFilter.setStoichRatio( ConverterPrefs.getStoichRatio(dataPrefs) );
        }
    }
}
