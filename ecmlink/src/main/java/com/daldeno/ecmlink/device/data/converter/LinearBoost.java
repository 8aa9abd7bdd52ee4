/*
 * Turns one voltage input into a pressure in psia through a straight line fixed by two calibration
 * points stored in the preferences. loopReset first renames keys stored under older names, then
 * reads the four points and precomputes slope m and offset b, so convert is one multiply-add.
 * addEditPrefsSections builds editors for the same four keys.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;
import com.daldeno.ecmlink.device.data.prefsedit.TextEditPref;

import java.util.ArrayList;
import java.util.List;

public class LinearBoost
	extends Converter {
	/**
	 * Calibration points as last read by loopReset; convert uses only m and b.
	 */
	float minVolts, minPSIA;
	float maxVolts, maxPSIA;
	float m, b; // slope and offset

	static final String PREFS_KEY_MIN_VOLTS = "linboostminvolts";
	static final float DEFAULT_MIN_VOLTS = 0.0f;
	static final String PREFS_KEY_MIN_PSIA = "linboostminpsia";
	static final float DEFAULT_MIN_PSIA = 0.0f;
	static final String PREFS_KEY_MAX_VOLTS = "linboostmaxvolts";
	static final float DEFAULT_MAX_VOLTS = 5.0f;
	static final String PREFS_KEY_MAX_PSIA = "linboostmaxpsia";
	static final float DEFAULT_MAX_PSIA = 43.5f;

	/**
	 * Older key names, renamed to the current keys before any value is read.
	 */
	static final String OLD_PREFS_KEY_MIN_VOLTS = "minVolts";
	static final String OLD_PREFS_KEY_MIN_PSIA = "minPSIA";
	static final String OLD_PREFS_KEY_MAX_VOLTS = "maxVolts";
	static final String OLD_PREFS_KEY_MAX_PSIA = "maxPSIA";

	@Override
	public void loopReset(DataPreferences prefs) {
		// move old pref keys to the new ones
		prefs.renameKey(OLD_PREFS_KEY_MIN_VOLTS, PREFS_KEY_MIN_VOLTS);
		prefs.renameKey(OLD_PREFS_KEY_MAX_VOLTS, PREFS_KEY_MAX_VOLTS);
		prefs.renameKey(OLD_PREFS_KEY_MIN_PSIA, PREFS_KEY_MIN_PSIA);
		prefs.renameKey(OLD_PREFS_KEY_MAX_PSIA, PREFS_KEY_MAX_PSIA);

		// Reading after the renames lets a value saved under an older name be found under its
		// current key; missing keys fall back to the defaults.
		this.minVolts = prefs.getFloat(PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS);
		this.minPSIA = prefs.getFloat(PREFS_KEY_MIN_PSIA, DEFAULT_MIN_PSIA);
		this.maxVolts = prefs.getFloat(PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS);
		this.maxPSIA = prefs.getFloat(PREFS_KEY_MAX_PSIA, DEFAULT_MAX_PSIA);

		// Equal volt points would divide by zero, so m and b both become 1E8 instead.
		if (this.maxVolts - this.minVolts == 0.0f) {
			this.m = this.b = 1E8f;
		} else { // line through the two calibration points
			// With the defaults, m = 43.5 / 5 = 8.7 and b = 0, so 2.5 V converts to 21.75 psia.
			this.m = (this.maxPSIA - this.minPSIA) / (this.maxVolts - this.minVolts);
			this.b = this.minPSIA - (this.m * this.minVolts);
		}
	}

	@Override
	protected float convert(double loopElapsed) {
		// convert input voltage to linear boost (manifold pressure).
		return (this.m * this.inputBin[0]) + this.b;
	}

	public LinearBoost(DataObject xack) {
		super(xack.getNodeKey(), 1);
	}

	/**
	 * Only the four points are copied; the copy gets m and b when its own loopReset runs.
	 */
	protected LinearBoost(LinearBoost o) {
		super(o);
		this.minVolts = o.minVolts;
		this.minPSIA = o.minPSIA;
		this.maxVolts = o.maxVolts;
		this.maxPSIA = o.maxPSIA;
	}

	@Override
	public void addEditPrefsSections(List ll, DataPreferences prefs) {
		List lst = new ArrayList<>();
		TextEditPref pfs;
		// Each editor is bound to the same key and default that loopReset reads; volts are clipped
		// to -5 to 10 and pressures to -1450 to 1450.
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MIN_VOLTS, DEFAULT_MIN_VOLTS));
		pfs.set("Min volts", "Lower voltage point for linear boost estimation", "v");
		pfs.installFinalClipFilter(-5f, 10f, 2);
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MIN_PSIA, DEFAULT_MIN_PSIA));
		pfs.set("Min boost", "Lower boost value corresponding to lower voltage point", "psia");
		pfs.installFinalClipFilter(-1450f, 1450f, 2);
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MAX_VOLTS, DEFAULT_MAX_VOLTS));
		pfs.set("Max volts", "Higher voltage point for linear boost estimation", "v");
		pfs.installFinalClipFilter(-5f, 10f, 2);
		lst.add(pfs = new TextEditPref(prefs, PREFS_KEY_MAX_PSIA, DEFAULT_MAX_PSIA));
		pfs.set("Max boost", "Higher boost value corresponding to higher voltage point", "psia");
		pfs.installFinalClipFilter(-1450f, 1450f, 2);
		ll.add(new EditPrefsSection("Linear boost", lst));
	}

	@Override
	public Converter createCopy() {
		return new LinearBoost(this);
	}
}
