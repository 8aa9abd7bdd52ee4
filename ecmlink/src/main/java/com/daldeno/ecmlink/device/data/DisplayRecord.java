package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.BasicStrings;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A display record is an entry in the display file and describes the display attributes for a single data point.
 * Each display point has a key that is in the same format as the keys used in the data type file.
 */
public class DisplayRecord {

    private final String key;            //the key of the display record
    private final String dataTypeMatch;  //the key of the matching data type object, or "null" if the key has no display prefix
    private final String displayName;    //The user friendly name that can be used display purposes
    private final String units;          //Display units used
    private final Float min;             //Minimum display value
    private final Float max;             //Maximum display value
    private final Integer prec;          //Display precision
    private final ValueMapEntry[] valueMap;    //list of valuemap values and text

    private static final String DISPLAY_KEY_PREFIX =
        DataManager.getKeyPrefixForType(DataManager.TYPE_DISPLAY);

    DisplayRecord(DataObject incoming) {
        this(incoming, "");
    }
    
    DisplayRecord(DataObject incoming, String prefix) {
        // A null prefix is treated like no prefix, so the record is also validated.
        if (prefix == null) prefix="";

        key=incoming.getNodeKey();
        // Derived from the node key, not the prefix argument, so prefixed and unprefixed records
        // built from the same node match the same data type.
        dataTypeMatch = createDataTypeMatch(key);
        
        displayName = incoming.getString(prefix+ "dispname");
        units = incoming.getString(prefix+ "units");
        min = incoming.getFloat(prefix+ "min");
        max = incoming.getFloat(prefix+ "max");
        prec = incoming.getInteger(prefix+ "prec");
        String valueMapStr = incoming.getString(prefix + "valuemap");
        if(valueMapStr != null) {
            valueMap = parseValueMapStr(valueMapStr);
        }
        else
            valueMap = null;

        // Only an unprefixed record must carry displayName and units. Prefixed records may leave
        // any attribute unset, and isEmpty tells whether all are missing.
        if(prefix.length() == 0)
            validateConstruct();
    }
    
    /**
     * Maps a display-type key onto the matching data-type key by swapping the type prefix. Keys
     * without the display prefix get the literal "null", which matchesDataType compares
     * case-insensitively like any other key.
     */
    private final String createDataTypeMatch(String key) {
        if(key.startsWith(DISPLAY_KEY_PREFIX))
            return DataManager.getKeyPrefixForType(DataManager.TYPE_DATATYPE)+
                key.substring(DISPLAY_KEY_PREFIX.length());
        else
            return "null";
    }

    /**
     * A constructor that directly provides all required parameters. Note that there is no way to set the
     * valueMap through this constructor.
     */
    public DisplayRecord(String key, String displayName, float min, float max, String units, int prec) {
        this.key=key;
        dataTypeMatch = createDataTypeMatch(key);
        
        this.displayName=displayName;
        this.min = new Float(min);
        this.max = new Float(max);
        this.units=units;
        this.prec = new Integer(prec);
        valueMap=null;
    }

    /**
     * Gets whether none of the display attributes have been provided.
     * @return true if no display attribute is set, false otherwise
     */
    public boolean isEmpty() {
        return displayName==null &&
               units==null &&
               min==null &&
               max==null &&
               prec==null &&
               valueMap == null;
    }

    /**
     * Converts the display value map into a usable structure
     * @param valueMapStr the string containing the values and their corresponding text
     */
    private ValueMapEntry[] parseValueMapStr(String valueMapStr) {
        // Items alternate value,text, so "0, Off, 1, On" yields two entries. An odd count is
        // rejected and a non-numeric value throws NumberFormatException.
        String[] items = BasicStrings.trimAll( valueMapStr.split(","));
        if((items.length % 2) != 0)
            throw new IllegalArgumentException("Invalid valuemap parameter.  Must have even number of entries.");
        ValueMapEntry[] vme = new ValueMapEntry[items.length / 2];
        for(int i=0; i<items.length; i+=2) {
            ValueMapEntry entry = new ValueMapEntry();
            entry.value = Float.parseFloat(items[i]);
            entry.text = items[i+1];
            vme[i/2] = entry;
        }
        // sort by floating point value
        Arrays.sort(vme, new Comparator() {
            public int compare(Object o1, Object o2) {
                ValueMapEntry ve1 = (ValueMapEntry)o1;
                ValueMapEntry ve2 = (ValueMapEntry)o2;
                // Orders entries by ascending value. The difference is scaled by 1000 and
                // truncated, so values closer than 0.001 compare as equal and keep their parsed
                // order; e.g. 1.0005 vs 1.0 gives (int)0.5 = 0.
                return (int)(1000.0f*(ve1.value-ve2.value));
            }});
        return vme;
    }

    private void validateConstruct() {
        if(displayName == null)
            throw new IllegalArgumentException("Must provide displayName for DisplayRecord construction");
        if(units == null)
            throw new IllegalArgumentException("Must provide units for DisplayRecord construction");
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUnits() {
        return units;
    }

    public Float getMin() {
        return min;
    }

    /**
     * Throws NullPointerException when min was not provided; check getMin first. The same applies
     * to getMaxValue and getPrecValue.
     */
    public float getMinValue() {
        return min.floatValue();
    }
    
    public Float getMax() {
        return max;
    }

    public float getMaxValue() {
        return max.floatValue();
    }
    
    public Integer getPrec() {
        return prec;
    }
    
    public int getPrecValue() {
        return prec.intValue();
    }

    public ValueMapEntry[] getValueMap() {
        return valueMap;
    }

    public boolean matchesDataType(String dataTypeKey) {
        return dataTypeMatch.equalsIgnoreCase(dataTypeKey);
    }

    /**
     * Gets whether this display record describes a piece of data that is labeled to a finite number of special situations.
     * Internally these are managed via valueMaps
     * @return true if this describes data labeled to special situations
     */
    public boolean hasValueMap() {return valueMap != null;}


    /**
     * One valuemap pair: the numeric value and the text shown for it.
     */
    static final class ValueMapEntry {
        float value;
        String text;
    }

}
