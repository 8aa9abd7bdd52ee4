package com.daldeno.ecmlink.util;

public final class MathUtils {

	/**
	 * The value at x on the line through (x0,y0) and (x1,y1); x may lie outside x0..x1. Callers
	 * make sure that x0 != x1.
	 */
	public static float interpolate(float x0, float y0, float x1, float y1, float x) {
		// For example, the line through (0,0) and (10,100) at x=2.5 gives 25.
		return y0 + (y1 - y0) * (x - x0) / (x1 - x0);
	}
}
