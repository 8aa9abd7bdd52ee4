package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Represents one group of data entries from a BundleLoader (a ResourceBundle).
 * 
 *  There is some implied casting in some places between String and DataObject.
 */
public class DataFile extends HashMap {

    public static final String PROP_NAME_CONVERTER_CONVERTER = "converter";
    public static final String PROP_NAME_CONVERTER_COPY = "copy";
    public static final String PROP_NAME_CONVERTER_OUTPUT = "output";
    public static final String PROP_NAME_CONVERTER_INPUT = "input";

    public static final String PROP_NAME_DISPLAY_VALUEMAP = "valuemap";
    public static final String PROP_NAME_DISPLAY_PRECISION = "prec";
    public static final String PROP_NAME_DISPLAY_GRAPH_MAX = "max";
    public static final String PROP_NAME_DISPLAY_GRAPH_MIN = "min";
    public static final String PROP_NAME_DISPLAY_UNITS = "units";

    public static final String PROP_NAME_ALIAS_GROUP = "group";

    public static final String PROP_NAME_CONSTANT_VALUE = "value";

    public static final String PROP_NAME_LOCATION_SIZE = "size";
    public static final String PROP_NAME_LOCATION_ADDR = "addr";
    public static final String PROP_NAME_LOCATION_MINFWID = "minfwid";
    public static final String PROP_NAME_LOCATION_MAXFWID = "maxfwid";

    public static final String PROP_NAME_DESC = "desc";
    public static final String PROP_NAME_DATA_TYPE = "datatype";
    public static final String PROP_NAME_DISPLAY_NAME = "dispname";
    public static final String PROP_NAME_ALIAS_SELECTION_NAME = "selectionname";

    private static final Logger logger = Logger.getLogger(DataFile.class.getName());

    private Integer fileType;
    private String fileAreaName;

    static private final String FILESPEC_KEY = "filespec";

    private static String[] ALL_LOCATION_PROP_NAMES =
            new String[] {PROP_NAME_DISPLAY_NAME, PROP_NAME_LOCATION_SIZE, PROP_NAME_LOCATION_ADDR,
                    PROP_NAME_DATA_TYPE, PROP_NAME_DESC, PROP_NAME_LOCATION_MINFWID, PROP_NAME_LOCATION_MAXFWID};

    private static String[] ALL_CONSTANT_PROP_NAMES =
            new String[] {PROP_NAME_CONSTANT_VALUE};

    private static String[] ALL_ALIAS_PROP_NAMES =
            new String[] {PROP_NAME_DISPLAY_NAME, PROP_NAME_ALIAS_SELECTION_NAME,
                          PROP_NAME_ALIAS_GROUP, PROP_NAME_DATA_TYPE,
                          PROP_NAME_DESC};
    private static String[] ALL_DISPLAY_PROP_NAMES =
            new String[] {PROP_NAME_DISPLAY_NAME, PROP_NAME_DISPLAY_UNITS, 
                    PROP_NAME_DISPLAY_GRAPH_MIN, PROP_NAME_DISPLAY_GRAPH_MAX,
                    PROP_NAME_DISPLAY_PRECISION, PROP_NAME_DISPLAY_VALUEMAP};
    private static String[] ALL_CONVERTER_PROP_NAMES =
            new String[] {PROP_NAME_CONVERTER_INPUT, PROP_NAME_CONVERTER_OUTPUT,
                          PROP_NAME_CONVERTER_COPY, PROP_NAME_CONVERTER_CONVERTER};
    
    /**
     * Parse the bundle into name/value pairs. Returns null if the bundle is invalid.
     */
    static public DataFile parseBundle(final ResourceBundle bundle, String bundleName) {
        try {
            logger.fine("Parsing '" + bundleName + "'");

            String filespec; // The filespec value from the bundle.
            try {
                // A missing filespec key throws MissingResourceException, caught below so the
                // bundle is rejected with null instead of aborting the load.
                filespec = bundle.getString(FILESPEC_KEY).trim().toLowerCase().intern(); /* validated after trailing '.' trimmed */
            } catch (MissingResourceException e) {
                logger.log(Level.WARNING, "Bundle '" + bundleName + "' is missing " + FILESPEC_KEY + " parameter");
                return null;
            }

            // Only one trailing dot is removed, so "location.ecu." splits into two parts;
            // "location.ecu.." still yields an empty last part.
            if (filespec.endsWith("."))
                filespec = filespec.substring(0, filespec.length() - 1);

            // The first part selects the file type and the second the area; any further parts are
            // kept in the filespec and so in every key prefix.
            final String parts[] = filespec.split("\\.");
            // A filespec with no dot, such as "location", gives one part and is rejected.
            if (parts.length < 2) {
                logger.log(Level.WARNING, "Bundle '" + bundleName + "' has invalid " + FILESPEC_KEY + " parameter value of '" + filespec + "'");
                return null;
            }

            Integer intType = (Integer)DataManager.stringToFileTypeMap.get(parts[0]); // This guarantees it is a recognized type.

            // A known type is still rejected when it is the datatype type, so datatype bundles
            // never become a DataFile here.
            if ((intType == null) || intType.equals(DataManager.TYPE_DATATYPE)) { // abort on unknown type
                logger.log(Level.WARNING, "Bundle '" + bundleName + "' has invalid type specified (" + FILESPEC_KEY + "='" + filespec + "')");
                return null;
            }

            final String fileAreaName = parts[1];
           
            final DataAdapter adapter = DataManager.getAdapterByArea(fileAreaName);
            if (adapter == null) {
                logger.log(Level.WARNING, "Bundle '" + bundleName + "' has invalid area specified (" + FILESPEC_KEY + "='" + filespec + "')");
                return null;
            }
               
            // The adapter may rewrite the filespec; the prefix below uses the adjusted value,
            // while fileAreaName keeps the unadjusted second part.
            filespec = adapter.adjustFileSpec(filespec); // Gives adapter chance to muck with filespec.
        
            final DataFile file;
            file = new DataFile();
            file.fileType = intType;
            file.fileAreaName = fileAreaName;
            logger.log(Level.FINE, "File spec = {0}.{1}", parts);
            
            // Every stored key becomes filespec plus "." plus the bundle key, so "location.ecu"
            // and key "rpm" give "location.ecu.rpm".
            final String prefix = filespec + ".";
            
            final Enumeration enumeration = bundle.getKeys();
            while (enumeration.hasMoreElements()) {
                final String origKey = (String) enumeration.nextElement();
                final String sVal = bundle.getString(origKey);
                   
                    // Keys are lowercased and trimmed before comparison, so a "FileSpec" entry is
                    // also skipped; two bundle keys differing only in case overwrite each other,
                    // with the later one in enumeration order winning.
                    final String key = origKey.toLowerCase().trim().intern();
                    final String valueRef = sVal.trim().intern();
       
                    if (!FILESPEC_KEY.equals(key)) { // the filespec entry itself is not stored
                        file.put(prefix + key, valueRef);
                }
            }
    
            return file;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to parse bundle '" + bundleName + "'", e);
            return null;
        }
    }

    /**
     * overridden to allow for case-insensitive keys
     */
    public synchronized boolean containsKey(Object key) {
        // Lowercasing here must match put and get, or lookups of mixed-case keys would miss
        // entries stored by put.
        if (key instanceof String) // If the key is not a string...can't fiddle with it
            key = ((String)key).toLowerCase();
         
        return super.containsKey(key);
    }
    
    /**
     * overridden to allow for case-insensitive keys
     */
    public synchronized Object get(Object key) {
        if (key instanceof String) // If the key is not a string...can't fiddle with it
            key = ((String)key).toLowerCase();
        
        return super.get(key);
    }
    
    /**
     * overridden to allow for case-insensitive keys
     */
    public synchronized Object put(Object key, Object value) {
        // Keys are stored lowercased, so put("A.B", v) and put("a.b", v) overwrite the same entry.
        if (key instanceof String) // If the key is not a string...can't fiddle with it
            key = ((String)key).toLowerCase();
        
        logger.finest(key + " = " + value);
        
        return super.put(key, value);
    }

    public Integer getFileType() { return fileType; }
    /**
     * Throws NullPointerException if value is null; a null fileType simply compares unequal.
     */
    public boolean isFileType(Integer value) { return value.equals(getFileType()); }
    public String getFileAreaName() { return fileAreaName; }

    /**
     * Follows up this creation with the system-specific parsing, converting the
     * value strings into DataObjects according to the file type. Each parsed entry
     * is removed from this file.
     */
    boolean systemParse() {
        // An empty file counts as successfully parsed; the method currently returns true in every
        // case, even when entries fail to parse.
        if (size() == 0)
            return true;

        final boolean isLocationFile = isFileType(DataManager.TYPE_LOCATION);
        final boolean isConstantFile = isFileType(DataManager.TYPE_CONSTANT);
        final boolean isAliasFile = isFileType(DataManager.TYPE_ALIAS);
        final boolean isConverterFile = isFileType(DataManager.TYPE_CONVERTER);
        final boolean isDisplayFile = isFileType(DataManager.TYPE_DISPLAY);
       
        // Iterates over a copy of the keys because entries are removed from this map inside the
        // loop.
        for (final Iterator itr = getKeyCopy().iterator(); itr.hasNext(); ) {

            final String currKey = (String)itr.next();

            if (!containsKey(currKey))
                continue;
                 
            final String currValue = (String)get(currKey);
            // The entry is removed before parsing, so a failed entry is logged and dropped rather
            // than left behind.
            remove(currKey);
            
            // Key parts include the filespec prefix, so the part counts below include the type and
            // area parts.
            final String[] parts = BasicStrings.trimAll(BasicStrings.dotSplit(currKey));
            boolean parsed = false;
            // Only the first matching type is used; files of other types have every entry removed
            // and logged as failures.
            if (isLocationFile) {
                parsed = systemParseLocationValue(currKey, parts, currValue);
            } else if (isConstantFile) {
                parsed = systemParseConstValue(currKey, parts, currValue);
            } else if (isAliasFile) {
                parsed = systemParseAliasValue(currKey, parts, currValue);
            } else if (isDisplayFile) {
                parsed = systemParseDispValue(currKey, parts, currValue);
            } else if (isConverterFile) {
                parsed = systemParseConvValue(currKey, parts, currValue);
            }

            if (!parsed) {
                logger.warning("Failed to parse key '" + currKey + "' = '" + currValue + "'");
            }
        }
        
        return true;
    }
    
    /**
     * Returns a snapshot, so later changes to this map do not affect the returned collection.
     */
    protected Collection getKeyCopy() { 
    	return new ArrayList( keySet() );
    }
    
    /**
     * Returns true only if the value is a proper entry for a location key, building the
     * node in the hierarchy accordingly.
     * 
     * Accepted formats for a four-part key:
     *    key = addr, size, datatype   (display name taken from the last key part)
     *    key = name, addr, size, datatype
     *    key = name, addr, size, datatype, minfwid, maxfwid
     * A five-part key assigns a single location property.
     */
    protected boolean systemParseLocationValue(String key, String[] parts, String value) {
        
       // The four-part key here is the filespec parts plus the entry name, so the node key is the
       // whole dotted key.
       if (parts.length == 4) {

            // Values are comma separated and trimmed; the count of 3, 4 or 6 decides the layout,
            // and any other count is rejected.
            final String[] valueParts = BasicStrings.trimAll(value.split(","));

            if (valueParts.length == 3) {

                // Nodes are shared through the global registry, so a second entry for the same key
                // overwrites properties already set on it.
                final DataObject locationObj = DataObject.getOrCreateObjectNode(key);
                locationObj.put(PROP_NAME_DISPLAY_NAME, parts[3]); // last part is the name
                locationObj.put(PROP_NAME_LOCATION_ADDR, valueParts[0]);
                locationObj.put(PROP_NAME_LOCATION_SIZE, valueParts[1]);
                locationObj.put(PROP_NAME_DATA_TYPE, valueParts[2]);
                
                return true;
                
            } else if (valueParts.length == 4) {

                final DataObject locationObj = DataObject.getOrCreateObjectNode(key); // don't want key converted here
                locationObj.put(PROP_NAME_DISPLAY_NAME, valueParts[0]);
                locationObj.put(PROP_NAME_LOCATION_ADDR, valueParts[1]);
                locationObj.put(PROP_NAME_LOCATION_SIZE, valueParts[2]);
                locationObj.put(PROP_NAME_DATA_TYPE, valueParts[3]);
                
                return true;
                
            } else if (valueParts.length == 6) {

                final DataObject locationObj = DataObject.getOrCreateObjectNode(key); // don't want key converted here
                locationObj.put(PROP_NAME_DISPLAY_NAME, valueParts[0]);
                locationObj.put(PROP_NAME_LOCATION_ADDR, valueParts[1]);
                locationObj.put(PROP_NAME_LOCATION_SIZE, valueParts[2]);
                locationObj.put(PROP_NAME_DATA_TYPE, valueParts[3]);
                locationObj.put(PROP_NAME_LOCATION_MINFWID, valueParts[4]);
                locationObj.put(PROP_NAME_LOCATION_MAXFWID, valueParts[5]);
                
                return true;

            } else {
                
                return false;
                
            }

       } else if (parts.length == 5) {
          // A five-part key such as "location.ecu.rpm.addr" sets a single property on the node
          // "location.ecu.rpm".
          return parseSimpleNameValue(parts, ALL_LOCATION_PROP_NAMES, value);
       }
       
       return false;
    }
    
    /**
     * Treats the last key part as a property name, which must be one of the given
     * names, and stores the value under it in the node named by the preceding parts.
     */
    private boolean parseSimpleNameValue(final String[] parts, final String[] propNames, final String value) {
       final int size = parts.length;
       final int lastIndex = size - 1;
       
       // The property name must be in the allowed list for this file type; the node is not created
       // when it is rejected.
       if (!ListUtil.contains(propNames, parts[lastIndex])) {
          logger.log(Level.WARNING, "Assignment of ''{0}'' = ''{1}'' ignored as unknown key.", new Object[] {BasicStrings.dotMergeFirst(parts, lastIndex + 1), value});
          return false;
       }

       // The node key is every part but the last, so "a.b.c.units" gives node "a.b.c" and property
       // "units".
       final DataObject dataObj = DataObject.getOrCreateObjectNode(BasicStrings.dotMergeFirst(parts, lastIndex));
       dataObj.put(parts[lastIndex], value.trim());
       
       return true;
    }
    
    
    /**
     * Allows the line format:
     *   {bmd...}.(0x####|constantname) = valuestring
     * or a four-part key assigning a single constant property.
     */
    protected boolean systemParseConstValue(String key, String[] parts, String value) {

       // Three parts means a whole constant; the raw value becomes its value property.
       if (parts.length == 3) {
          final DataObject constObj = DataObject.getOrCreateObjectNode(key);
          constObj.put(PROP_NAME_CONSTANT_VALUE, value.trim());

          return true;
          
       } else if (parts.length == 4) {
          return parseSimpleNameValue(parts, ALL_CONSTANT_PROP_NAMES, value);
       }
       
       return false;
        
    }
    
    /**
     * Allows the line format:
     *    bmd...alias = real, diag, group, data type
     * or a four-part key assigning a single alias property.
     */
    protected boolean systemParseAliasValue(String key, String[] parts, String value) {
    
        if (parts.length == 3) {

          final String[] valueParts = BasicStrings.trimAll(value.split(","));

          // Only exactly four comma-separated values are accepted for a full alias line.
          if (valueParts.length == 4) {
              
            final DataObject aliasObj = DataObject.getOrCreateObjectNode(key); // don't want key converted here
            aliasObj.put(PROP_NAME_DISPLAY_NAME, valueParts[0]);
            aliasObj.put(PROP_NAME_ALIAS_SELECTION_NAME, valueParts[1]);
            aliasObj.put(PROP_NAME_ALIAS_GROUP, valueParts[2]);
            aliasObj.put(PROP_NAME_DATA_TYPE, valueParts[3]);
            
            return true;

          } else {
            
            return false;
            
          }

       } else if (parts.length == 4) {
          return parseSimpleNameValue(parts, ALL_ALIAS_PROP_NAMES, value);
       }
       
       return false;
    }
    
    /**
     * Allows the line format:
     *    bmd...(alias|location|0x####) = disp, units, min, max, prec
     * or a four-part key assigning a single display property.
     */
    protected boolean systemParseDispValue(String key, String[] parts, String value) {
            
        if (parts.length == 3) { // Long form, all values on 1 line.
  
            final String[] valueParts = BasicStrings.trimAll(value.split(","));

            // Exactly five comma-separated values are required; a missing precision rejects the
            // whole line.
            if (valueParts.length == 5) {
                
                final DataObject dispObj = DataObject.getOrCreateObjectNode(key); // don't want key converted here
                dispObj.put(PROP_NAME_DISPLAY_NAME, valueParts[0]);
                dispObj.put(PROP_NAME_DISPLAY_UNITS, valueParts[1]);
                dispObj.put(PROP_NAME_DISPLAY_GRAPH_MIN, valueParts[2]);
                dispObj.put(PROP_NAME_DISPLAY_GRAPH_MAX, valueParts[3]);
                dispObj.put(PROP_NAME_DISPLAY_PRECISION, valueParts[4]);
                
                return true;

            } else {
                
                return false;
                
            }
            
        } else if (parts.length == 4) {
            return parseSimpleNameValue(parts, ALL_DISPLAY_PROP_NAMES, value);
        }
        
        return false;
    }
 
    /**
     * Allows the line format:
     *    datasets.converter|copy.location.(input|output|copy|converter) = <value>
     * Longer keys may set a display property or a converter sub-property.
     */
    protected boolean systemParseConvValue(String key, String[] parts, String value) {
    
       if (parts.length == 4) {
          return parseSimpleNameValue(parts, ALL_CONVERTER_PROP_NAMES, value);
       } else if (parts.length > 4) {
  
          // A fourth part naming the display type lets a converter entry carry display properties
          // on the three-part node.
          if (parts[3].equals(DataManager.getStringNameForType(DataManager.TYPE_DISPLAY))) {

            if (parts.length == 5) {
                // Only five-part display keys are accepted; the stored property name keeps the
                // type prefix, such as "display.units".
                if (!ListUtil.contains(ALL_DISPLAY_PROP_NAMES, parts[4])) {
                    logger.log(Level.WARNING, "Assignment of ''{0}'' = ''{1}'' ignored as unknown key.", new Object[] {key, value});
                    return false;
                }

                final DataObject dispObj = DataObject.getOrCreateObjectNode(BasicStrings.dotMergeFirst(parts, 3));
                dispObj.put(BasicStrings.dotMergeFrom(parts, 3), value.trim());
              
                return true;
             } else {
                 return false;
             }
             
          } else if (parts[3].equals(PROP_NAME_CONVERTER_CONVERTER)) {
             final DataObject convObj = DataObject.getOrCreateObjectNode(BasicStrings.dotMergeFirst(parts, 3));
             convObj.put(BasicStrings.dotMergeFrom(parts, 3), value.trim());
           
             return true; // value stored as-is
          } else {
              return false;
          }
         
       }
       
       return false;
    }
}
