/*
 * Mixes two packed 0xRRGGBB colors by splitting out red, green and blue and passing each channel
 * with val, fromVal and toVal to MathUtils.interpolate. It then rounds and repacks the channels,
 * dropping any alpha byte.
 */
package com.daldeno.ecmlink.util;

public class ColorUtils {

	public static int interpolateRGB(float val, int fromColor, float fromVal, int toColor, float toVal) {
		float r = MathUtils.interpolate(val, (fromColor & 0xFF0000) >> 16, fromVal, (toColor & 0xFF0000) >> 16, toVal);
		float g = MathUtils.interpolate(val, (fromColor & 0x00FF00) >> 8, fromVal, (toColor & 0x00FF00) >> 8, toVal);
		float b = MathUtils.interpolate(val, (fromColor & 0x0000FF), fromVal, (toColor & 0x0000FF), toVal);
		return Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
	}

}
