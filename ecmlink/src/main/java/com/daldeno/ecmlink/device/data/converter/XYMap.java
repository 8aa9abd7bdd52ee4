/*
 * Builds a piecewise-linear lookup from the map property at construction. It splits the text into
 * x=y pairs, sorts them by x, and rejects fewer than two pairs, malformed pairs or repeated x
 * values. _convert clamps inputs outside the x range to the end y values. Inside the range it
 * returns an exact match or interpolates between neighbours. Copies share the same arrays, which
 * nothing shown writes after construction.
 */
package com.daldeno.ecmlink.device.data.converter;

import com.daldeno.ecmlink.device.data.DataObject;
import com.daldeno.ecmlink.util.BasicStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Converts a value by linear interpolation between points read from the
 * "converter.map" property, given as comma separated x=y pairs, e.g.
 * <code>0=-200,60=-40,80=-1</code>
 */
public class XYMap
        extends Base {

    private static final String PROP_NAME_MAP = "converter.map";

    // stored in two arrays sorted by x value, searched with a binary search
    private final float[] xVals;
    private final float[] yVals;

    /**
     * The end points are cached so out-of-range inputs return without searching.
     */
    private final float minXVal;
    private final float minYVal;
    private final float maxXVal;
    private final float maxYVal;

    public XYMap(DataObject dataObject) {
        super(dataObject);

        String mapText = dataObject.getString(PROP_NAME_MAP);
        if (mapText == null) {
            throw new IllegalArgumentException("Must define map property");
        }

        String[] entryDefs = mapText.split(",");
        // At least two pieces guarantees two points, so every interpolation has both a lower and
        // an upper neighbour.
        if (entryDefs.length < 2) {
            throw new IllegalArgumentException("Map property is invalid");
        }

        List mapEntries = new ArrayList();

        for (int idx = 0; idx < entryDefs.length; idx++) {
            // Each entry is split on "=" and trimmed, so "60 = -40" parses the same as "60=-40".
            // "60" or "1=2=3" is rejected.
            String[] parsedEntry = BasicStrings.trimAll(entryDefs[idx].split("="));
            if (parsedEntry.length != 2) {
                throw new IllegalArgumentException("Invalid map entry '" + entryDefs[idx] + "'");
            }
            XYEntry entry = new XYEntry();
            entry.x = DataObject.decodeFloat(parsedEntry[0]);
            entry.y = DataObject.decodeFloat(parsedEntry[1]);
            mapEntries.add(entry);
        }

        // sort by x value
        Collections.sort(mapEntries,
                new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        XYEntry entry1 = (XYEntry) o1;
                        XYEntry entry2 = (XYEntry) o2;
                        if (entry1.x < entry2.x) {
                            return -1;
                        } else if (entry1.x == entry2.x) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                }
        );

        xVals = new float[mapEntries.size()];
        yVals = new float[mapEntries.size()];

        for (int idx = 0; idx < xVals.length; idx++) {
            XYEntry entry = (XYEntry) mapEntries.get(idx);
            xVals[idx] = entry.x;
            yVals[idx] = entry.y;
            // Sorting puts equal x values next to each other, so this one comparison finds every
            // repeat. It also keeps xRange nonzero in _convert.
            if (idx > 0 && (xVals[idx] == xVals[idx - 1])) {
                throw new IllegalArgumentException("Found equal X values.  This is not allowed.");
            }
        }

        minXVal = xVals[0];
        minYVal = yVals[0];
        maxXVal = xVals[xVals.length - 1];
        maxYVal = yVals[yVals.length - 1];
    }

    /**
     * The arrays are shared by reference rather than copied.
     */
    protected XYMap(XYMap copyMe) {
        super(copyMe);
        xVals = copyMe.xVals;
        yVals = copyMe.yVals;
        minXVal = copyMe.minXVal;
        minYVal = copyMe.minYVal;
        maxXVal = copyMe.maxXVal;
        maxYVal = copyMe.maxYVal;
    }


    @Override
    protected float _convert(double timeMicros, float inValue) {
        // Inputs at or beyond either end return that end's y, so the lookup never extrapolates.
        if (inValue <= minXVal) {
            return minYVal;
        } else if (inValue >= maxXVal) {
            return maxYVal;
        } else {
            // binarySearch returns -(insertion point) - 1 when no exact x matches. The insertion
            // point is the index of the first larger x.
            int idx = Arrays.binarySearch(xVals, inValue);
            if (idx >= 0) {
                // found exact value
                return yVals[idx];
            } else {
                // interpolate
                idx = -(idx + 1);
                // For the map 0=-200,60=-40,80=-1 and input 70, the insertion point is 2. The
                // neighbours are (60,-40) and (80,-1), and the result is -40 + 10 * 39 / 20 =
                // -20.5.
                float lowerXVal = xVals[idx - 1];
                float upperXVal = xVals[idx];
                float lowerYVal = yVals[idx - 1];
                float upperYVal = yVals[idx];
                float xRange = upperXVal - lowerXVal;
                float yRange = upperYVal - lowerYVal;
                float dXVal = inValue - lowerXVal;
                return lowerYVal + (dXVal * yRange) / xRange;
            }
        }
    }


    @Override
    public Converter createCopy() {
        return new XYMap(this);
    }

    /**
     * Holds a parsed pair only while the entries are sorted.
     */
    private static class XYEntry {
        float x;
        float y;
    }

}
