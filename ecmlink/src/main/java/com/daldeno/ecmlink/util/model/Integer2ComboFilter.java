/*
 * Maps Integer codes to ComboMap choices for a combo box and back. filter looks the code up among
 * registered choices and falls back to defaultOutput. unfilter returns the chosen entry's code, or
 * defaultInput for anything that is not a ComboMap.
 */
package com.daldeno.ecmlink.util.model;

import java.util.Hashtable;

public class Integer2ComboFilter implements ObjectFilter {
    final Integer defaultInput;
    final ComboMap defaultOutput;

    // input is an Integer()
    Hashtable inputLookup;

    public Integer2ComboFilter(int defaultInput, ComboMap defaultOutput) {
        this.defaultInput = new Integer(defaultInput);
        this.defaultOutput = defaultOutput;
        inputLookup = new Hashtable();
    }

    public void addValidCombo(ComboMap map)
    {
        // Keyed by the boxed code, so a later entry with the same code replaces the earlier one.
        inputLookup.put(map.input, map);
    }

    public void addValidCombos(ComboMap[] maps)
    {
        for(int i=0; i<maps.length; i++) {
            addValidCombo(maps[i]);
        }
    }

    public Object filter(Object v)
    {
        ComboMap cm = (ComboMap)inputLookup.get(v);
        return (cm==null) ? defaultOutput : cm;
    }

    public Object unfilter(Object v, Object master) throws Exception
    {
        if (v instanceof ComboMap) {
            return ((ComboMap)v).input;
        } else {
            return defaultInput;
        }
    }

}
