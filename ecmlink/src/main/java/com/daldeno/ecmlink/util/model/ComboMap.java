/*
 * Pairs an int code with its display label. toString returns the label so a combo box shows it,
 * while getIntValue recovers the code.
 */
package com.daldeno.ecmlink.util.model;

public class ComboMap {
    final Integer input;
    final String output;

    public ComboMap(int input, String output) {
        this.input = new Integer(input);
        this.output = output;
    }

    public int getIntValue()
    {
        return input.intValue();
    }

    public String getStringValue()
    {
        return output;
    }

    public String toString()
    {
        return output;
    }
}
