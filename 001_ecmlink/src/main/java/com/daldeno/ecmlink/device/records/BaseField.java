package com.daldeno.ecmlink.device.records;

import com.jgoodies.binding.value.AbstractValueModel;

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
}
