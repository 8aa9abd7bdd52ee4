/*
 * Snaps speed over rpm to the nearest of five gear ratios that loopReset reads from the
 * preferences, and falls back to the raw ratio when the value lies well beyond gear 1.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class GearRPMSpeedRatio
	extends Converter {
	protected float gear1Ratio;
	protected float gear2Ratio;
	protected float gear3Ratio;
	protected float gear4Ratio;
	protected float gear5Ratio;

	@Override
	public void loopReset(DataPreferences prefs) {
		gear1Ratio = ConverterPrefs.getGear1Ratio(prefs);
		gear2Ratio = ConverterPrefs.getGear2Ratio(prefs);
		gear3Ratio = ConverterPrefs.getGear3Ratio(prefs);
		gear4Ratio = ConverterPrefs.getGear4Ratio(prefs);
		gear5Ratio = ConverterPrefs.getGear5Ratio(prefs);
	}

	@Override
	protected float convert(double loopElapsed) {
		float speed = this.inputBin[0];
		float rpm = this.inputBin[1];
		// Each threshold is the midpoint of two adjacent ratios, because 2 × speed / rpm is
		// compared with their sum; this picks the nearest ratio only when ratios rise from gear 5
		// to gear 1. E.g. ratios 5, 4, 3, 2, 1 with speed 32 and rpm 10 give 6.4, which is below
		// 7, so gear 3's 3 is returned.
		float rslt;
		// Zero rpm returns 1.5 times the gear 1 ratio instead of dividing by zero.
		if (rpm == 0f) {
			rslt = gear1Ratio * 1.5f;
		} else if ((2f * speed / rpm) < (gear4Ratio + gear5Ratio)) {
			rslt = gear5Ratio;
		} else if ((2f * speed / rpm) < (gear3Ratio + gear4Ratio)) {
			rslt = gear4Ratio;
		} else if ((2f * speed / rpm) < (gear2Ratio + gear3Ratio)) {
			rslt = gear3Ratio;
		} else if ((2f * speed / rpm) < (gear1Ratio + gear2Ratio)) {
			rslt = gear2Ratio;
		} else if ((2f * speed / rpm) < gear1Ratio * 2.3f) {
			rslt = gear1Ratio;
		} else {
			// Reached when speed / rpm is at least 1.15 times the gear 1 ratio; the raw value is
			// returned unchanged.
			rslt = speed / rpm;
		}
		return rslt;
	}

	public GearRPMSpeedRatio(DataObject xack) {
		super(xack.getNodeKey(), 2);
	}

	protected GearRPMSpeedRatio(GearRPMSpeedRatio o) {
		super(o);
	}

	@Override
	public void addEditPrefsSections(List ll, DataPreferences prefs) {
		List lst = new ArrayList<>();
		ConverterPrefs.addGearRatioEditPrefs(lst, prefs);
		EditPrefsSection sect = new EditPrefsSection("Drivetrain", lst);
		// Adds the section only when the list holds no equal section, so repeated calls into one
		// list add it once.
		if (!ll.contains(sect))
			ll.add(sect);
	}

	@Override
	public Converter createCopy() {
		return new GearRPMSpeedRatio(this);
	}
}
