package com.daldeno.ecmlink.device.records;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.value.AbstractValueModel;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for all basic data fields.  These fields are used to represent
 * the actual values from a device.
 */
public abstract class BaseField extends AbstractValueModel implements RawValueInterface {

	/**
	 * Shallow copy; returns null if the superclass refuses to clone, so callers must handle a null
	 * result.
	 */
	public Object clone() {
		BaseField bf = null;
		try {
			bf = (BaseField) super.clone();
		} catch (CloneNotSupportedException e) {
			Logger.getLogger(BaseField.class.getName()).log(Level.WARNING,
					"CloneNotSupportedException raised in BaseField: "
							+ toString(), e);
		}
		return bf;
	}

	/**
	 * Forgets all listeners, so that a clone does not share the original's. Model keeps them in
	 * private fields and creates them again on the next add.
	 */
	protected void dropChangeSupport() {
		try {
			String[] names = { "changeSupport", "vetoSupport" };
			for (int i = 0; i < names.length; i++) {
				Field f = Model.class.getDeclaredField(names[i]);
				f.setAccessible(true);
				f.set(this, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
