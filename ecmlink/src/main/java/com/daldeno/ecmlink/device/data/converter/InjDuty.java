/*
 * Multiplies its two inputs and divides by 1200, keeping no state.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;

public class InjDuty
	extends Converter {

	@Override
	public void loopReset(DataPreferences prefs) {
		// nothing.
	}

	@Override
	protected float convert(double loopElapsed) {
		// E.g. inputs 10 and 6000 give 50, and 0 in either input gives 0.
		return this.inputBin[0] * this.inputBin[1] / 1200f;
	}

	public InjDuty(DataObject dobj) {
		super(dobj.getNodeKey(), 2);
	}

	protected InjDuty(InjDuty that) {
		super(that);
	}

	@Override
	public Converter createCopy() {
		return new InjDuty(this);
	}
}
