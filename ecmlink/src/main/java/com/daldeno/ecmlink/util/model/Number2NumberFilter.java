/*
 * Clamps a number into [min, max] in both directions; the default constructor's bounds leave every
 * finite float unchanged. A value inside the range is returned as the same object. A clamped value
 * is rebuilt in an exemplar's type: filter uses the input's own type, unfilter the master's.
 */
package com.daldeno.ecmlink.util.model;

public class Number2NumberFilter implements ObjectFilter {
    float min;
    float max;

    public Number2NumberFilter() {
        this.min = -Float.MAX_VALUE;
        this.max = Float.MAX_VALUE;
    }

    public Number2NumberFilter(float v0, float v1) {
        this.min = v0;
        this.max = v1;
    }

    public float getMin() {
        return this.min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return this.max;
    }
      
    public void setMax(float max) {
        this.max = max;
    }

    public Object filter(Object v) {
        // v is a Number
        float f0 = ((Number)v).floatValue();
        float f1 = Math.max(min, f0);
        float f2 = Math.min(max, f1);

        // With a range of 0..100, an Integer 120 becomes Integer 100, while 50 passes through
        // untouched.
        if (f2 != f0) {
            return ObjectFilterHelper.createNumberFromFloat(f2, (Number)v);
        } else {
            return v;
        }
    }
      
    public Object unfilter(Object v, Object master) throws Exception {
        // v is a Number and master is Number
        float f0 = ((Number)v).floatValue();
        float f1 = Math.max(min, f0);
        float f2 = Math.min(max, f1);

        if (f2 != f0) {
            return ObjectFilterHelper.createNumberFromFloat(f2, (Number)master);
        } else {
            return v;
        }
    }

}
