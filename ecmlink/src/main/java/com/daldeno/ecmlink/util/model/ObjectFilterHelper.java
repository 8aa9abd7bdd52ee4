package com.daldeno.ecmlink.util.model;

import com.daldeno.ecmlink.util.XFormatter;

/**
 * Builds Numbers that match the exemplar's boxed type. Any type other than Integer, Float or
 * Double yields null.
 */
public abstract class ObjectFilterHelper {
    /**
     * A helper to create a Number from an int based on an exemplar class
     */
    public static Number createNumberFromInt(int i, Number exemplar) {
        if (exemplar instanceof Integer) {
            return new Integer(i);
        } else if (exemplar instanceof Float) {
            return new Float(i);
        } else if (exemplar instanceof Double) {
            return new Double(i);
        } else {
            return null;
        }
    }

    /**
     * A helper to create a Number from a float based on an exemplar class
     */
    public static Number createNumberFromFloat(float f, Number exemplar) {
        if (exemplar instanceof Integer) {
            // Integer targets round to nearest, so 2.5f gives 3.
            return new Integer(Math.round(f));
        } else if (exemplar instanceof Float) {
            return new Float(f);
        } else if (exemplar instanceof Double) {
            return new Double(f);
        } else {
            return null;
        }
    }

    public static Number parseNumber(String str, Number exemplar) {
        // A NumberFormatException from the parse reaches the caller, so the subject is not
        // changed.
        float f = XFormatter.parse(str);
        return createNumberFromFloat(f, exemplar);
    }
}
