/*
 * Turns one voltage input into a fuel pressure in psig through a straight line fixed by two
 * calibration points stored in the preferences. loopReset reads the points and precomputes slope m
 * and offset b, so convert is one multiply-add, and addEditPrefsSections edits the same four keys.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;

import java.util.ArrayList;
import java.util.List;

public class LinearFuelPress
	extends Converter {
	/**
	 * Calibration points as last read by loopReset; convert uses only m and b.
	 */
	float minVolts, minPSIG;
	float maxVolts, maxPSIG;
	float m, b; // slope and offset

	/**
	 * The defaults span -12.5 psig at 0 V to 137.5 psig at 5 V.
	 */
	static final String PREFS_KEY_MIN_VOLTS = "linfpminvolts";
	static final float DEFAULT_MIN_VOLTS = 0.0f;
	static final String PREFS_KEY_MIN_PSIG = "linfpminpsig";
	static final float DEFAULT_MIN_PSIG = -12.5f;
	static final String PREFS_KEY_MAX_VOLTS = "linfpmaxvolts";
	static final float DEFAULT_MAX_VOLTS = 5.0f;
	static final String PREFS_KEY_MAX_PSIG = "linfpmaxpsig";
	static final float DEFAULT_MAX_PSIG = 137.5f;

	@Override
	public void loopReset(DataPreferences prefs) {

		// Any key that is missing falls back to its default.
		this.minVolts = prefs.getFloat(PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS);
		this.minPSIG = prefs.getFloat(PREFS_KEY_MIN_PSIG, DEFAULT_MIN_PSIG);
		this.maxVolts = prefs.getFloat(PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS);
		this.maxPSIG = prefs.getFloat(PREFS_KEY_MAX_PSIG, DEFAULT_MAX_PSIG);
		// Equal volt points would divide by zero, so m and b both become 1E8 instead.
		if (this.maxVolts - this.minVolts == 0.0f) {
			this.m = this.b = 1E8f;
		} else { // line through the two calibration points
			// With the defaults, m = 150 / 5 = 30 and b = -12.5, so 0.5 V gives 2.5 psig and 2.5 V
			// gives 62.5 psig.
			this.m = (this.maxPSIG - this.minPSIG) / (this.maxVolts - this.minVolts);
			this.b = this.minPSIG - (this.m * this.minVolts);
		}
	}

	@Override
	protected float convert(double loopElapsed) {
		// convert input voltage to linear fuel pressure.
		return (this.m * this.inputBin[0]) + this.b;
	}

	public LinearFuelPress(DataObject xack) {
		super(xack.getNodeKey(), 1);
	}

	/**
	 * Only the four points are copied; the copy gets m and b when its own loopReset runs.
	 */
	protected LinearFuelPress(LinearFuelPress o) {
		super(o);
		this.minVolts = o.minVolts;
		this.minPSIG = o.minPSIG;
		this.maxVolts = o.maxVolts;
		this.maxPSIG = o.maxPSIG;
	}

	@Override
	public void addEditPrefsSections(List ll, DataPreferences prefs) {
		List lst = new ArrayList<>();
		TextEditPref pfs;
		// The editors use the keys and defaults that loopReset reads; volts are clipped to -5 to
		// 10 and pressures to -1000 to 1000.
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS));
		pfs.set("Min volts", "Lower voltage point for linear fuel pressure estimation", "v");
		pfs.installFinalClipFilter(-5f, 10f, 2);
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MIN_PSIG, DEFAULT_MIN_PSIG));
		pfs.set("Min fuel press", "Lower fuel pressure value corresponding to lower voltage point", "psi");
		pfs.installFinalClipFilter(-1000f, 1000f, 2);
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS));
		pfs.set("Max volts", "Higher voltage point for fuel pressure estimation", "v");
		pfs.installFinalClipFilter(-5f, 10f, 2);
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MAX_PSIG, DEFAULT_MAX_PSIG));
		pfs.set("Max fuel press", "Higher fuel pressure value corresponding to higher voltage point", "psi");
		pfs.installFinalClipFilter(-1000f, 1000f, 2);
		ll.add(new EditPrefsSection("Linear fuel pressure", lst));
	}

	@Override
	public Converter createCopy() {
		return new LinearFuelPress(this);
	}
}
