/*
 * Multiplies its two inputs and divides by 5252, the factor that relates torque in lb-ft and rpm
 * to horsepower; no state is kept.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class Horsepower
	extends Converter {

	@Override
	public void loopReset(DataPreferences prefs) {
		// nothing.
	}

	@Override
	protected float convert(double loopElapsed) {
		// E.g. inputs 300 and 5252 give 300.
		return (this.inputBin[0] * this.inputBin[1] / 5252f);
	}

	public Horsepower(DataObject dobj) {
		super(dobj.getNodeKey(), 2);
	}

	protected Horsepower(Horsepower that) {
		super(that);
	}

	@Override
	public Converter createCopy() {
		return new Horsepower(this);
	}
}
