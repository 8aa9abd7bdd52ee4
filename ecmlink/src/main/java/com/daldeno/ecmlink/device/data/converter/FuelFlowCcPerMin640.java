/*
 * Estimates fuel flow from injector pulse width and engine speed for a fixed injector size of 640,
 * applying a flow factor and an offset that loopReset reads from the preferences.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class FuelFlowCcPerMin640
	extends Converter {
	static final float injFlowRateCcPerMin = 640.0f;
	float fuelFlowFactor = 1.0f;
	float injOffsetUsecs = 0.0f;

	@Override
	public void loopReset(DataPreferences prefs) {
		fuelFlowFactor = ConverterPrefs.getFuelFlowFactor(prefs);
		injOffsetUsecs = ConverterPrefs.getInjectorOffsetUsecs(prefs);
	}

	@Override
	protected float convert(double loopElapsed) {
		// inputs: injector pulse width, engine speed
		float pw = this.inputBin[0];
		float rpm = this.inputBin[1];
		// The pulse is scaled by the factor, the offset divided by 1000 is added, and the result
		// is multiplied by rpm times 2; e.g. pulse 2, factor 1, offset 0 and 3000 rpm give 640 /
		// 60 × 2 / 1000 × 3000 × 2 = 128.
		float rslt =
			(float) (injFlowRateCcPerMin / 60f * (pw * fuelFlowFactor + (injOffsetUsecs / 1000f)) / 1000f * rpm * 2);
		// A negative offset larger than the scaled pulse would give a negative flow, which is
		// returned as 0.
		return rslt < 0f ? 0f : rslt;
	}

	public FuelFlowCcPerMin640(DataObject xack) {
		super(xack.getNodeKey(), 2);
	}

	/**
	 * The injector size is static, so only the factor and the offset need copying.
	 */
	protected FuelFlowCcPerMin640(FuelFlowCcPerMin640 o) {
		super(o);
		this.fuelFlowFactor = o.fuelFlowFactor;
		this.injOffsetUsecs = o.injOffsetUsecs;
	}

	@Override
	public void addEditPrefsSections(List ll, DataPreferences prefs) {
		List lst = new ArrayList<>();
		ConverterPrefs.addFuelFlowEditPrefs(lst, prefs);
		ll.add(new EditPrefsSection("Fuel flow", lst));
	}

	@Override
	public Converter createCopy() {
		return new FuelFlowCcPerMin640(this);
	}
}
