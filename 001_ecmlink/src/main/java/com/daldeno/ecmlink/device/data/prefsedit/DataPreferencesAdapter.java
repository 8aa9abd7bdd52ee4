package com.daldeno.ecmlink.device.data.prefsedit;

import com.daldeno.ecmlink.device.data.DataPreferences;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.adapter.PreferencesAdapter;

import java.awt.Color;
import java.awt.Font;
import java.util.prefs.Preferences;

public class DataPreferencesAdapter
	extends PreferencesAdapter {

	public DataPreferencesAdapter(Preferences prefs, String key, Object defaultValue) {
		super(prefs, key, defaultValue);
	}

	@Override
	public Object getValue() {
		// Colour and font values are read and written through the DataPreferences methods; other
		// types use the base adapter.
		if (type == Color.class) {
			return ((DataPreferences) prefs).getColor(key, (Color) defaultValue);
		} else if (type == Font.class) {
			return ((DataPreferences) prefs).getFont(key, (Font) defaultValue);
		} else {
			return super.getValue();
		}
	}

	@Override
	public void setValue(Object newValue) {
		// Setting the default value removes the key, so the stored preference falls back to the
		// default instead of holding a copy of it; no change event is fired on this path.
		if  (BindingUtils.equals(defaultValue, newValue)) {
			prefs.remove(key);
		} else if (type == Color.class) {
			Object oldValue = getValue();
			((DataPreferences) prefs).putColor(key, (Color) newValue);
			fireValueChange(oldValue, newValue);
		} else if (type == Font.class) {
			Object oldValue = getValue();
			((DataPreferences) prefs).putFont(key, (Font) newValue);
			fireValueChange(oldValue, newValue);
		} else {
			super.setValue(newValue);
		}
	}

}
