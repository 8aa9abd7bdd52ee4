/*
 * Divides the first input sample by the second on each conversion, keeping no state and reading no
 * preferences.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class Divide
	extends Converter {

	@Override
	public void loopReset(DataPreferences prefs) {
		// nothing.
	}

	@Override
	protected float convert(double loopElapsed) {
		// A divisor of exactly zero yields 0 rather than infinity or NaN; for example inputs 9 and
		// 3 give 3, while 9 and 0 give 0.
		return this.inputBin[1] == 0 ? 0 : (this.inputBin[0] / this.inputBin[1]);
	}

	public Divide(DataObject dobj) {
		super(dobj.getNodeKey(), 2);
	}

	protected Divide(Divide that) {
		super(that);
	}

	@Override
	public Converter createCopy() {
		return new Divide(this);
	}
}
