package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.ColorUtils;

import java.awt.Color;

/**
 * One stop on a colour scale; lookupColor expects entries sorted by ascending value.
 */
public class ColorMapEntry {
    public final float value;
    public final int rgb;

    /************************************************************************************************
     * ColorMapEntry
     *
     * Create a color map entry for one point on the color scale.
     *
     * @param value point of color on the color scale
     * @param rgb packed RGB color value
     */
    public ColorMapEntry (float value, int rgb) {
        this.value = value;
        this.rgb = rgb;
    }

    /**
     * Values below the first entry take its colour, values above the last take the last colour,
     * values in between blend the two entries around them. An empty map gives white.
     */
    public static Color lookupColor (ColorMapEntry []colorMap, float valueRelativeToRange) {
        ColorMapEntry map = null;
        ColorMapEntry map2 = null;

        int 	rgb = Color.WHITE.getRGB();

        //
        // Interpolate along the colormapping to get the correct color for this datapoint.
        //
        for (int m = 0; m < colorMap.length; m++) {
            map = colorMap[m];
            rgb = map.rgb;
            if (valueRelativeToRange == map.value)
                break;
            else if (valueRelativeToRange < map.value) {
                // Only a value below the first entry has no lower neighbour, so it takes that
                // entry's colour as is.
                if (m != 0)
                    rgb = ColorUtils.interpolateRGB (map2.value, map2.rgb, map.value, map.rgb, valueRelativeToRange);
                break;
            }
            map2 = map;
        }
        return new Color (rgb);
    }
}
