package com.daldeno.ecmlink.util.model;

public class Number2BooleanFilter implements ObjectFilter {
    int bitmask;
    boolean invert;

    public Number2BooleanFilter(int bitmask, boolean invert) {
        this.bitmask = bitmask;
        this.invert = invert;
    }

    public Object filter(Object v) {
        // v is a Number (probly Float or Integer)
        return new Boolean(invert ^ ((((Number)v).intValue() & bitmask) != 0));
    }
      
    public Object unfilter(Object v, Object master) throws Exception {
        // v is a Boolean and master is Number
        int cval = ((Number)master).intValue() & (~bitmask);
        if (invert ^ ((Boolean)v).booleanValue()) {
            cval |= bitmask;
        }
        return ObjectFilterHelper.createNumberFromInt(cval, (Number)master);
    }

}
