/*
 * Derives acceleration in g from three inputs by differencing velocity against the sample held
 * inputSmoothing steps earlier in two ring buffers. loopReset must run before convert, because it
 * allocates those buffers and re-arms the first-sample flag.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.device.data.DataPreferences;
import com.daldeno.ecmlink.device.data.prefsedit.EditPrefsSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GLonFromRPM
	extends Converter {
	protected int inputSmoothing;
	boolean firstTime = true;
	float previousAccelmps2;
	float previousRpmPermps;
	float[] prevVelocitymps;
	float[] prevCrankTimeSec;
	int index;

	@Override
	public void loopReset(DataPreferences prefs) {
		firstTime = true;
		inputSmoothing = (int) ConverterPrefs.getTorqueInputSmoothing(prefs);
		prevVelocitymps = new float[inputSmoothing];
		prevCrankTimeSec = new float[inputSmoothing];
	}

	@Override
	protected float convert(double loopElapsed) {
		float csv = this.inputBin[0];
		float timeSec = this.inputBin[1] / 1000f;
		// The third input is divided by 1.609344 and multiplied by 3.6 to form the divisor that
		// turns the first input into a velocity.
		float rpmPermps = 3.6f * (this.inputBin[2] / 1.609344f);
		float velocitymps = csv / rpmPermps;
		float accelMps2;
		// The first sample reports 0, and the reset block below then fills both buffers with that
		// sample, seeding them.
		if (firstTime) {
			accelMps2 = 0;
			firstTime = false;
		} else {
			// index points at the oldest slot, so the difference spans inputSmoothing samples, and
			// a non-positive time gap reuses the last result instead of dividing by it; e.g. 20
			// then 21 m/s over 0.5 s gives 2 m/s².
			float deltaSec = timeSec - prevCrankTimeSec[index];
			if (0 >= deltaSec) {
				accelMps2 = previousAccelmps2;
			} else {
				float deltaVelocitymps = velocitymps - prevVelocitymps[index];
				accelMps2 = deltaVelocitymps / deltaSec;
			}
			prevVelocitymps[index] = velocitymps;
			prevCrankTimeSec[index++] = timeSec;
			if (inputSmoothing <= index) {
				index = 0;
			}
		}
		// A non-positive acceleration or a changed ratio refills both buffers with the current
		// sample and returns 0, so later differences start from here.
		if ((accelMps2 <= 0f // no longer accelerating
			|| previousRpmPermps != rpmPermps // ratio changed
		)) {
			accelMps2 = 0f;
			Arrays.fill(prevVelocitymps, velocitymps);
			Arrays.fill(prevCrankTimeSec, timeSec);
			index = 0;
		}
		previousAccelmps2 = accelMps2;
		previousRpmPermps = rpmPermps;
		// Converts to g; e.g. 2 m/s² returns about 0.204.
		return accelMps2 / 9.80665f;
	}

	public GLonFromRPM(DataObject xack) {
		super(xack.getNodeKey(), 3);
	}

	protected GLonFromRPM(GLonFromRPM o) {
		super(o);
	}

	@Override
	public void addEditPrefsSections(List ll, DataPreferences prefs) {
		List lst = new ArrayList<>();
		ConverterPrefs.addTorqueInputSmoothingEditPrefs(lst, prefs);
		ll.add(new EditPrefsSection("Acceleration", lst));
	}

	@Override
	public Converter createCopy() {
		return new GLonFromRPM(this);
	}
}
