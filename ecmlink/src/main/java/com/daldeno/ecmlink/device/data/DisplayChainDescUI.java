/*
 * Builds the preference editors for a chain descriptor, in the order name, units, min, max and
 * precision, each bound to its preferences key. Every editor gets a default button that restores
 * the local value (the one without preference overrides) and filter bypass values of null, that
 * local value and the effective value. Min and max format their local values with the effective
 * precision and add a number filter of that precision. Precision is shown as a spinner with step 1
 * and a clip filter bounded by 0 and 4.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;
import com.daldeno.ecmlink.util.XFormatter;

import java.util.ArrayList;
import java.util.List;

public class DisplayChainDescUI {

  public static List getDescEditPrefs(DisplayChainDesc desc, DataPreferences prefs) {
    List rc = new ArrayList();
    TextEditPref nameText;
    rc.add(nameText = new TextEditPref(prefs, DisplayChainDesc.PREFS_KEY_DISPLAYNAME, String.class));
    nameText.set("Display name", "The display name to use for this value", null);
    nameText.installDefaultBtn(desc.getLclDisplayName());
    nameText.getFilteredModel().setFilterBypassValues(null, desc.getLclDisplayName(), desc.getDisplayName());
    TextEditPref unitsText;
    rc.add(unitsText = new TextEditPref(prefs, DisplayChainDesc.PREFS_KEY_UNITS, String.class));
    unitsText.set("Units label", "Just the label to display, not the actual units", null);
    unitsText.installDefaultBtn(desc.getLclUnits());
    unitsText.getFilteredModel().setFilterBypassValues(null, desc.getLclUnits(), desc.getUnits());
    TextEditPref minText;
    rc.add(minText = new TextEditPref(prefs, DisplayChainDesc.PREFS_KEY_MIN, Float.class));
    minText.set("Min", "The minimum value to use for graph scaling; legend text will still show full range", null);
    // getLclMin and getLclMax must be non-null here, and the precision used is the effective one,
    // which may come from preferences.
    String lclMinStr = XFormatter.format(desc.getLclMin().floatValue(), desc.getPrecInt());
    minText.getFilteredModel().setFilterBypassValues(null, lclMinStr, desc.getMin());
    minText.installFinalNumberFilter(desc.getPrecInt());
    minText.installDefaultBtn(lclMinStr);
    TextEditPref maxText;
    rc.add(maxText = new TextEditPref(prefs, DisplayChainDesc.PREFS_KEY_MAX, Float.class));
    maxText.set("Max", "The maximum value to use for graph scaling; legend text will still show full range", null);
    String lclMaxStr = XFormatter.format(desc.getLclMax().floatValue(), desc.getPrecInt());
    maxText.getFilteredModel().setFilterBypassValues(null, lclMaxStr, desc.getMax());
    maxText.installFinalNumberFilter(desc.getPrecInt());
    maxText.installDefaultBtn(lclMaxStr);
    TextEditPref precText;
    rc.add(precText = new TextEditPref(prefs, DisplayChainDesc.PREFS_KEY_PREC, Float.class));
    precText.set("Precision", "The number of digits after the decimal point to use for value display", null);
    // getLclPrec must be non-null; checkRequired sets it only when name, min and max are present.
    precText.getFilteredModel().setFilterBypassValues(null, desc.getLclPrec().toString(), desc.getPrec());
    precText.createAsSpinner(1.0);
    precText.installFinalClipFilter(0.0f, 4.0f, 0);
    precText.installDefaultBtn(desc.getLclPrec().toString());
    return rc;
  }
	
}
