/*
 * Text conversion helpers for display. Decimal formatting and parsing use a table of DecimalFormat
 * instances built once in the static block. The class also covers ellipsis truncation, hex
 * rendering and parsing, left padding, and unsigned byte/int array conversion. The wider hex
 * writers join toHex2 calls on successive bytes, and the hex reader folds single-digit values from
 * right to left.
 */
package com.daldeno.ecmlink.util;

import java.text.DecimalFormat;
import java.text.ParseException;

public class XFormatter {
    public final static char[] hexDigits = {
        '0' , '1' , '2' , '3' ,
        '4' , '5' , '6' , '7' ,
        '8' , '9' , 'A' , 'B' ,
        'C' , 'D' , 'E' , 'F' 
    } ;
    
    private static DecimalFormat[] formatters;
    public final static int MAXPREC = 6;

    static {
        // Index i holds a formatter with exactly i fraction digits, "#0" for 0 and "#0.000" for 3.
        formatters = new DecimalFormat[MAXPREC+1];
        String pat = "0";
        for(int i=0; i<(MAXPREC+1); i++) {
            if (i==0) {
                formatters[i] = new DecimalFormat("#0");
            } else {
                formatters[i] = new DecimalFormat("#0." + pat);
                pat += '0';
            }
            formatters[i].setMinimumIntegerDigits(1);
        }
    }

    public static String truncateWithEllipses(String value, int width) {
        // The result is width chars plus the ellipsis, e.g. ("abcdef", 3) gives "abc…"; strings no
        // longer than width return unchanged.
        if (value.length() <= width) {
            return value;
        } else {
            return value.substring(0, width) + '\u2026';
        }
    }

    public static String clipAndPrefixWithEllipses(String value, int width) {
        if (value.length() <= width) {
            return value;
        } else {
            // Keeps the last width chars, e.g. ("abcdef", 3) gives "…def".
            return '\u2026' + value.substring(value.length() - width);
        }
    }

    public static String format(float value, int prec)
    {
        // prec picks the table slot and must lie in 0..MAXPREC, otherwise the array lookup throws;
        // with prec 2, 1.236 becomes "1.24".
        return formatters[prec].format(value);
    }
    
    public static String format(double value, int prec)
    {
        return formatters[prec].format(value);
    }

    public static float parse(String str) throws NumberFormatException
    {
        try {
            // Uses the six-digit formatter. Its ParseException is rethrown as
            // NumberFormatException, so callers handle one exception type.
            return (float)formatters[MAXPREC].parse(str).floatValue();
        } catch(ParseException e) {
            throw new NumberFormatException(e.getLocalizedMessage());
        }
    }
    
    public static String toHex2(byte b) {
        // Masking stops sign extension, so (byte)-1 becomes 255 and prints "FF".
        return toHex2(b & 0xff);
    }
    
    public static String toHex2(int i) {
        StringBuffer ret = new StringBuffer();
        // Only the low byte is printed, so 0x1AB gives "AB".
        ret.append(hexDigits[(i & 0xf0) >> 4]);
        ret.append(hexDigits[i & 0x0f]);
        return ret.toString();
    }
    
    public static String toHex4(byte b) {
        return toHex4(b & 0xff);
    }
    
    public static String toHex4(int v) {
        return toHex2((v & 0xff00) >> 8) + toHex2(v & 0xff);
    }
    
    public static String toHex6(byte b) {
        return toHex6(b & 0xff);
    }

    public static String toHex6(int v) { 
        return toHex2((v & 0xff0000 ) >> 16) +
            toHex2((v & 0xff00) >> 8) +
            toHex2(v & 0xff) ;
    }                

    public static String toHex8(byte b) {
        return toHex8(b & 0xff);
    }

    public static String toHex8(int v) {
        // The shift of the top byte is signed, but toHex2 masks again, so 0xFF000000 still yields
        // "FF".
        return toHex2((v & 0xff000000 ) >> 24) +
            toHex2((v & 0xff0000 ) >> 16) +
            toHex2((v & 0xff00) >> 8) +
            toHex2(v & 0xff) ;
    }                

    public static int fromHex(String hex) {
        return fromHex(hex, false);
    }

    /**
     * No uppercasing happens on this path, so 'a' yields 0.
     */
    public static int fromHex(char c) {
        return fromHex(c, false);
    }

    public static int fromHex(String hex, boolean strict) {
        hex = hex.toUpperCase();
        // A second char of X drops the first two chars, as in "0x1F"; a leading '#' drops one.
        if (hex.length() > 2 && hex.charAt(1)=='X') {
            hex = hex.substring(2);
        } else if (hex.length() > 1 && hex.charAt(0)=='#') {
            hex = hex.substring(1);
        }
        int m = 1;
        int ret = 0;
        // Digits are read right to left while m grows by 16, e.g. "1F" is 15*1 + 1*16 = 31; more
        // than eight digits wrap in int arithmetic.
        for(int i=0, len=hex.length(); i<len; i++, m*=16) {
            ret += m * fromHex(hex.charAt(len - i - 1), strict);
        }
        return ret;
    }

    // Convert a character hex digit to its corresponding integer value
    // Assumes the digit is uppercase.
    public static int fromHex(char c, boolean strict) {
        if(c>='0' && c<='9') {
            return c-'0';
        } else if(c>='A' && c<='F') {
            return c-'A'+10;
        } else {
            // Non-strict mode counts any bad digit as 0, so "1G" reads as 16.
            if (strict) {
                throw new NumberFormatException("Invalid hex digit '"+c+"'");
            } else {
                return 0;   // just silently substitute 0
            }
        }
    }

    public static String pad(int v, int len) {
        return doPad(v, len, ' ');
    }

    public static String padZero(int v, int len) {
        return doPad(v, len, '0');
    }

    public static String doPad(int v, int len, char pad) {
        StringBuffer ret = new StringBuffer(Integer.toString(v));
        // Values already at least len chars wide come back as they are; pad(42, 5) gives "   42"
        // and padZero(7, 3) gives "007".
        if (ret.length() < len) {
            len -= ret.length();
            for(int i=0; i<len; i++) {
                ret.insert(0, pad);
            }
        }
        return ret.toString();
    }

    public static int[] toIntArray(byte[] bytes) {
        int[] ret = new int[bytes.length];
        for(int i=0; i<ret.length; i++) {
            // Each byte becomes its unsigned value in 0..255.
            ret[i] = bytes[i] & 0xff;
        }
        return ret;
    }

    public static byte[] toByteArray(int[] ints) {
        byte[] ret = new byte[ints.length];
        for(int i=0; i<ret.length; i++) {
            // Only the low eight bits survive, so 300 becomes 44 and 255 becomes -1.
            ret[i] = (byte)ints[i];
        }
        return ret;
    }

}
