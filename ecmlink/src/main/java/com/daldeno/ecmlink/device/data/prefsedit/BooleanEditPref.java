/*
 * Edits a boolean preference with a check box. Its selection is bound through a
 * ToggleButtonAdapter to the buffered model, so a change is held until the trigger commits it.
 */
package com.daldeno.ecmlink.device.data.prefsedit;

import com.jgoodies.binding.adapter.ToggleButtonAdapter;

import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

public class BooleanEditPref
	extends EditPref {

	private final JCheckBox checkBox = new JCheckBox();

	public BooleanEditPref(Preferences prefs, String key, boolean defVal) {
		super(prefs, key, Boolean.valueOf(defVal));
		checkBox.setModel(new ToggleButtonAdapter(bufferedModel));
		setValueComponent(checkBox);
	}

}
