/*
 * Keeps one DataObject per node key in a static registry, and each DataObject is a map of named
 * properties. Nodes are created only through getOrCreateObjectNode, which registers them. Every
 * static method that touches the registry is synchronized on the class. Typed getters read
 * property values stored as strings and decode them into numbers.
 */
package com.daldeno.ecmlink.device.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  A node of named properties, kept in a global registry by its node key.
 */
public final class DataObject extends HashMap {
    /**
     * Maps each node key to its DataObject and is shared by all callers.
     */
    static protected final Map globalObjects = new HashMap();

    private static final Logger logger = Logger.getLogger(DataObject.class.getName());
    /**
     * Read once when the class loads, so later changes to the log level do not turn the guarded
     * messages on or off.
     */
    private static final boolean finestLoggingOn = logger.isLoggable(Level.FINEST);
    
    /**
     * Synchronized, so two callers with the same key get the same instance. The key is matched
     * exactly, so "A.b" and "a.b" are separate nodes.
     */
    static public synchronized DataObject getOrCreateObjectNode( String nodeKey ) {
        nodeKey = nodeKey.intern();
        logger.log(Level.FINEST, "Retrieving object at node ''{0}''", nodeKey);
        DataObject dataObj = (DataObject)globalObjects.get( nodeKey );
        if ( dataObj == null ) {
            dataObj = new DataObject( nodeKey );
            globalObjects.put( nodeKey, dataObj );
            logger.log(Level.FINEST, "Created new object at node ''{0}''", nodeKey);
        }
        return dataObj;
    }

    /**
     * Don't create a new one, just retrieve an existing one if possible.
     */
    static public synchronized DataObject getObjectNode(String nodeKey) {
        return (DataObject)globalObjects.get(nodeKey);
    }
    
    /**
     * Key is lower case reference to this object
     */
    protected final String nodeKey;

    /**
     * The registry key is the one given to getOrCreateObjectNode, while getNodeKey returns its
     * lower-cased form.
     */
    private DataObject( String key ) {
        nodeKey = key.toLowerCase();
    }

    static public synchronized boolean hasObjectNode(String nodeKey) {
         return globalObjects.containsKey(nodeKey);
    }
    
    static synchronized public DataObject removeObjectNode(String nodeKey) {
        if (finestLoggingOn) {
            logger.finest("Removing '" + nodeKey + "'");
        }
        
        return (DataObject)globalObjects.remove(nodeKey);
    }
    
    /**
     * Returns an iterator over the live key set, and the lock is released on return. Changing the
     * registry while a caller iterates will throw ConcurrentModificationException on HashMap's
     * next call.
     */
    static public synchronized Iterator nodeKeyItr() {
        return globalObjects.keySet().iterator();
    }

    static public synchronized Iterator objectItr() {
        return globalObjects.values().iterator();
    }
    
    /**
     * Plain startsWith matching: the prefix "a.b" matches "a.b.c" and also "a.bc".
     */
    static public synchronized Collection nodeKeysWithPrefix(String prefix) {
        ArrayList list = new ArrayList();
        for (Iterator itr = nodeKeyItr(); itr.hasNext(); ) {
            String parentKey = (String)itr.next();
            if (parentKey.startsWith(prefix))
                list.add(parentKey);
        }
        
        return list;
    }

    public String getNodeKey() {
        return nodeKey;
    }
    
    /**
     * Copies only keys this node lacks. A key that is present but holds null is left alone.
     */
    void copyUndefinedFrom(DataObject source) {
        if (finestLoggingOn) {
            logger.finest("'" + getNodeKey() + "' copying undefined properties from '" + source.getNodeKey() + "'");
        }
        
        for (final Iterator i = source.keySet().iterator(); i.hasNext(); ) {
            final String key = (String) i.next();
            if (!containsKey(key)) {
                put(key, source.get(key));
            }
        }
    }
    
    // These typed getters save the client casting and handling null values.
    
    public synchronized String getString( Object propKey ) {
        return (String)get(propKey);
    }

    public synchronized Integer getInteger( Object propKey ) {
        return getInteger(propKey, null);
    }

    /**
     * Integer.decode accepts "0x1F" and "#1F" as 31, and reads "010" as octal 8. An invalid value
     * throws NumberFormatException.
     */
    public synchronized Integer getInteger( Object propKey, Integer defaultInt ) {
         String val = getString( propKey );
         if (val == null)
             return defaultInt;
         else
             return Integer.decode(val);
    }
    
    public synchronized Float getFloat( Object propKey ) {
        return getFloat(propKey, null);
    }

    public synchronized Float getFloat( Object propKey, Float defaultFloat ) {
        String val = getString( propKey );
        if (val == null)
            return defaultFloat;
        else
            return decodeFloat(val);
   }

   /**
    * A hex marker sends the string through Integer.decode, so "0x10" becomes 16.0. Other strings
    * are parsed as floats, so "1.5" becomes 1.5.
    */
   public static final Float decodeFloat(String str) {
      if (str.indexOf('x') != -1 || str.indexOf('X') != -1 || str.indexOf('#') != -1)
         return new Float(Integer.decode(str).intValue());

      return Float.valueOf(str);
   }

   public synchronized Object get(Object key) {
      Object object = super.get(key);
      if (finestLoggingOn) {
            logger.log(Level.FINEST, "{0} get ''{1}'' = ''{2}''", new Object[] {nodeKey, key, object});
      }
      return object;
   }
   
   /**
    * Returns the previous value, or null if there was none.
    */
   public synchronized Object put(Object key, Object object) {
       Object previous = super.put(key, object);

       if (finestLoggingOn) {
               logger.log(Level.FINEST, "{0} put ''{1}'' = ''{2}''", new Object[] {nodeKey, key, object});
       }
       
       return previous;
   }

}
