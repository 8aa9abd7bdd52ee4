package com.daldeno.ecmlink.device.data.prefsedit;

import com.daldeno.ecmlink.device.data.DataPreferences;
import com.jgoodies.binding.BindingUtils;
import com.jgoodies.binding.adapter.PreferencesAdapter;
import com.jgoodies.binding.value.AbstractValueModel;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

public class DataPreferencesAdapter
	extends AbstractValueModel {

	private final Preferences prefs;
	private final String key;
	private final Class type;
	private final Object defaultValue;
	// PreferencesAdapter takes only Boolean, Number and String values; it is null for colours, fonts and no default.
	private PreferencesAdapter adapter;

	public DataPreferencesAdapter(Preferences prefs, String key, Object defaultValue) {
		this.prefs = prefs;
		this.key = key;
		// A Class as the default gives the value type and no default; an absent key then reads as null.
		this.type = defaultValue instanceof Class ? (Class) defaultValue : defaultValue.getClass();
		this.defaultValue = defaultValue instanceof Class ? null : defaultValue;
		if (this.defaultValue != null && type != Color.class && type != Font.class) {
			adapter = new PreferencesAdapter(prefs, key, defaultValue);
			adapter.addValueChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					fireValueChange(evt.getOldValue(), evt.getNewValue());
				}
			});
		}
	}

	@Override
	public Object getValue() {
		// Colour and font values are read and written through the DataPreferences methods; other
		// types use the base adapter.
		if (type == Color.class) {
			return ((DataPreferences) prefs).getColor(key, (Color) defaultValue);
		} else if (type == Font.class) {
			return ((DataPreferences) prefs).getFont(key, (Font) defaultValue);
		} else if (adapter == null) {
			String text = prefs.get(key, null);
			return text == null || type == String.class ? text : type == Integer.class ? (Object) Integer.valueOf(text) : Float.valueOf(text);
		} else {
			return adapter.getValue();
		}
	}

	@Override
	public void setValue(Object newValue) {
		// Setting the default value removes the key, so the stored preference falls back to the
		// default instead of holding a copy of it; a change event is still fired on this path.
		if  (BindingUtils.equals(defaultValue, newValue)) {
			Object oldValue = getValue();
			prefs.remove(key);
			fireValueChange(oldValue, newValue);
		} else if (type == Color.class) {
			Object oldValue = getValue();
			((DataPreferences) prefs).putColor(key, (Color) newValue);
			fireValueChange(oldValue, newValue);
		} else if (type == Font.class) {
			Object oldValue = getValue();
			((DataPreferences) prefs).putFont(key, (Font) newValue);
			fireValueChange(oldValue, newValue);
		} else if (adapter == null) {
			Object oldValue = getValue();
			prefs.put(key, newValue.toString());
			fireValueChange(oldValue, newValue);
		} else {
			adapter.setValue(newValue);
		}
	}

}
