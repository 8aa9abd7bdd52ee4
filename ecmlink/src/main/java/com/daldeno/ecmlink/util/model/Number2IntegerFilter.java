/*
 * Rounds a number to the nearest multiple of divisibleBy; filter yields an Integer and unfilter a
 * number of the master's type. With divisibleBy 5, 12.6 rounds to 13, and 13/5 = 2.6 rounds to 3,
 * giving 15.
 */
package com.daldeno.ecmlink.util.model;

public class Number2IntegerFilter implements ObjectFilter {

    private final int divisibleBy;
    
    public Number2IntegerFilter() {
    	this(1);
    }
    
    public Number2IntegerFilter(int divisibleBy) {
        this.divisibleBy = divisibleBy;
    }

    public Object filter(Object v) {
        // v is a Number
        int i = ((Number)v).intValue();
        i = Math.round(((Number)v).floatValue());
        i = divisibleBy * Math.round((float)i / divisibleBy);
        return new Integer(i);
    }
      
    public Object unfilter(Object v, Object master) throws Exception {
        int i = Math.round(((Number)v).floatValue());
    	i = divisibleBy * Math.round((float)i / divisibleBy);
        return ObjectFilterHelper.createNumberFromInt(i, (Number)master);
    }

}
