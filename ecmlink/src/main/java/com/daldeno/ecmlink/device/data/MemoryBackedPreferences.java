/*
 * Keeps string preferences in an in-memory Hashtable as one flat root node, with no child nodes
 * and nothing to sync or flush, and saves or loads them as a binary stream. The static write puts
 * a header from FileUtils with this class's marker and version, then an int key count and UTF
 * key/value pairs. read checks the same header and replays each pair through put into a fresh
 * instance.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class MemoryBackedPreferences extends AbstractPreferences
{
    private final Hashtable values = new Hashtable();

    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final int FILE_VERSION = 1;
    private static final long FILE_MARKER = 258151239805910591L;

    public MemoryBackedPreferences()
    {
        // A null parent with the empty name makes this the root node, as AbstractPreferences
        // requires for a node without a parent.
        super(null, "");
    }

    @Override
    protected String getSpi(String key)
    {
        return (String) values.get(key);
    }

    @Override
    protected void putSpi(String key, String value)
    {
        values.put(key, value);
    }

    @Override
    protected void removeSpi(String key)
    {
        values.remove(key);
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException
    {
        Enumeration keys = values.keys();
        List keyList = new ArrayList();
        while (keys.hasMoreElements())
            keyList.add(keys.nextElement());
        // Key order follows the Hashtable enumeration, so it is not sorted, and write emits the
        // pairs in that order.
        return (String[]) keyList.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Returning this makes any child name resolve to this same node, so every key lands in the one
     * table.
     */
    @Override
    protected AbstractPreferences childSpi(String name)
    {
        // flat single node
        return this;
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException
    {
        return EMPTY_STRING_ARRAY;
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException
    {
    }

    @Override
    protected void syncSpi() throws BackingStoreException
    {
    }

    @Override
    protected void flushSpi() throws BackingStoreException
    {
    }

    public static void write(DataOutputStream stream, Preferences prefs) throws IOException
    {
        FileUtils.writeMarkerAndVersion(stream, FILE_MARKER, FILE_VERSION);

        try {
            String[] keys = prefs.keys();
            stream.writeInt(keys.length);
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                // The empty default only applies if a key disappears between keys() and get.
                String val = prefs.get(keys[i], "");
                stream.writeUTF(key);
                stream.writeUTF(val);
            }
        } catch (BackingStoreException e) {
            // ignore
        }
    }

    public static MemoryBackedPreferences read(DataInputStream stream) throws IOException
    {
        FileUtils.readFileVersion(stream, "Dataset", FILE_MARKER, FILE_VERSION);
        MemoryBackedPreferences prefs = new MemoryBackedPreferences();
        int nKeys= stream.readInt();
        for (int i = 0; i < nKeys; i++) {
            String key = stream.readUTF();
            String val = stream.readUTF();
            // put goes through AbstractPreferences, which rejects null or over-long keys and
            // values before putSpi stores them.
            prefs.put(key, val);
        }
        return prefs;
    }
}
