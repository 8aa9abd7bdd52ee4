/*
 * Maps its input through the inherited XYMap lookup and divides the mapped value by 14.7.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;

public class GasToLambdaXYMap
	extends XYMap {
	public GasToLambdaXYMap(GasToLambdaXYMap o) {
		super(o);
	}

	public GasToLambdaXYMap(DataObject key) {
		super(key);
	}

	@Override
	public float receiveInput(double timeSinceLoop, float input, int valueSetID) {
		input = super.receiveInput(timeSinceLoop, input, valueSetID);
		// E.g. a mapped 14.7 returns 1.0, and 11.76 returns 0.8.
		return input / 14.7f;
	}

	@Override
	public Converter createCopy() {
		return new GasToLambdaXYMap(this);
	}
}
