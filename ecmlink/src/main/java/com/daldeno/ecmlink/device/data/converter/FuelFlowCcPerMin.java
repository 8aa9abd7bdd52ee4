/*
 * Estimates fuel flow from injector pulse width and engine speed, scaled by injector size, a
 * dead-time adjustment and fuel pressure that loopReset reads from the preferences; the field
 * defaults apply until loopReset runs.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.List;

public class FuelFlowCcPerMin
	extends Converter {
	float injFlowRateCcPerMin = 450.0f;
	float injDeadTimeAdj = 0.0f;
	float fuelPressurePsig = 43.5f;

	@Override
	public void loopReset(DataPreferences prefs) {
		injFlowRateCcPerMin = ConverterPrefs.getInjectorSizeCcPerMin(prefs);
		injDeadTimeAdj = ConverterPrefs.getInjectorDeadTimeAdjUsecs(prefs);
		fuelPressurePsig = ConverterPrefs.getFuelPressurePsig(prefs);
	}

	@Override
	protected float convert(double loopElapsed) {
		// inputs: injector pulse width, engine speed
		float pw = this.inputBin[0];
		float rpm = this.inputBin[1];
		// The effective pulse is the width minus 0.7 and minus the adjustment divided by 1000,
		// then multiplied by rpm times 2 and by the square root of pressure over 43.5; e.g. size
		// 450, pulse 3.7, adjustment 0, 3000 rpm and 43.5 psig give 7.5 × 3 / 1000 × 3000 × 2 =
		// 135.
		float rslt =
			(float) (injFlowRateCcPerMin / 60f * (pw - .7f - (injDeadTimeAdj / 1000f)) / 1000f * rpm * 2
				* Math.pow(fuelPressurePsig / 43.5, .5));
		// A pulse shorter than the subtracted time makes the product negative, which is clamped to
		// 0.
		return rslt < 0f ? 0f : rslt;
	}

	public FuelFlowCcPerMin(DataObject xack) {
		super(xack.getNodeKey(), 2);
	}

	protected FuelFlowCcPerMin(FuelFlowCcPerMin o) {
		super(o);

		this.injFlowRateCcPerMin = o.injFlowRateCcPerMin;
		this.injDeadTimeAdj = o.injDeadTimeAdj;
		this.fuelPressurePsig = o.fuelPressurePsig;
	}

	@Override
	public void addEditPrefsSections(List ll, DataPreferences prefs) {
		List lst = new ArrayList<>();
		ConverterPrefs.addInjectorSizeEditPrefs(lst, prefs);
		ll.add(new EditPrefsSection("Fuel flow", lst));
	}

	@Override
	public Converter createCopy() {
		return new FuelFlowCcPerMin(this);
	}
}
