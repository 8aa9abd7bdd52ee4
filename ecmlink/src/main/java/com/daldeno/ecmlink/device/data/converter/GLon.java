/*
 * Corrects a single acceleration input for sensor tilt, using a correction value that loopReset
 * reads from the preferences and that the copy constructor carries over.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class GLon
	extends Base {

	float correction = 0f;

	@Override
	public void loopReset(DataPreferences prefs) {
		correction = ConverterPrefs.getGCorrection(prefs);
	}

	/**
	 * correction must lie within -1 to 1 for asin to be defined; e.g. 0.1 gives cos(asin(0.1)) ≈
	 * 0.995, so an input of 0.6 becomes 0.5 / 0.995 ≈ 0.503.
	 */
	@Override
	protected float _convert(double loopElapsed, float input) {
		// remove the tilt offset and rescale by the cosine of the tilt angle.
		return (float) ((input - correction) / Math.cos(Math.asin(correction)));
	}

	public GLon(DataObject xack) {
		super(xack);
	}

	protected GLon(GLon o) {
		super(o);
		this.correction = o.correction;
	}

	@Override
	public void addEditPrefsSections(List ll, DataPreferences prefs) {
		List lst = new ArrayList<>();
		ConverterPrefs.addGLonCorrectionEditPrefs(lst, prefs);
		ll.add(new EditPrefsSection("Longitudinal G", lst));
	}

	@Override
	public Converter createCopy() {
		return new GLon(this);
	}
}
