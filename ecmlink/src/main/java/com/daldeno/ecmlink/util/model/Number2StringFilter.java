/*
 * Converts numbers to text and back, either as decimal with prec fraction digits via XFormatter or
 * as a two-digit hex byte. Parsed results take the master value's numeric type through
 * ObjectFilterHelper.
 */
package com.daldeno.ecmlink.util.model;

import com.daldeno.ecmlink.util.XFormatter;

public class Number2StringFilter implements ObjectFilter {
    int prec;
    boolean base16;

    public Number2StringFilter(int prec) {
        this.base16 = false;
        this.prec = prec;
    }

    public Number2StringFilter(boolean base16) {
        this.base16 = base16;
        this.prec = 0;
    }

    public int getPrec() {
        return this.prec;
    }

    public void setPrec(int prec) {
        this.prec = prec;
    }

    public boolean isBase16()
    {
        return base16;
    }

    public void setBase16(boolean b)
    {
        this.base16 = b;
    }

    public Object filter(Object v) {
        // v is a Number
        if (base16) {
            // ignore prec silently
            int i = Math.round(((Number)v).floatValue());
            // Only the low byte is shown, so 300 renders as "2C".
            return XFormatter.toHex2(i);
        } else {
            // prec must stay within 0..MAXPREC of XFormatter's formatter table.
            return XFormatter.format(((Number)v).floatValue(), getPrec());
        }
    }
      
    public Object unfilter(Object v, Object master) throws Exception {
        // v is a String and master is Number
        if (base16) {
            // Strict parsing throws NumberFormatException on a non-hex char instead of reading it
            // as 0, so bad text is rejected.
            int i = XFormatter.fromHex((String)v, true);
            return ObjectFilterHelper.createNumberFromInt(i, (Number)master);
        } else {
            return ObjectFilterHelper.parseNumber((String)v, (Number)master);
        }
    }

}
