/*
 * Persists device configuration records and builds them through a static registry of adapters.
 * write emits a marker and version header, the device id, the record id, then the record's byte
 * image preceded by its length. read checks that header, asks the registered adapters for a
 * matching record through createRecord, and fills it from those bytes. Adapters are tried in
 * registration order, so the first one that answers for a device and record id decides both the
 * created record and its description.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

public abstract class ConfigRecord extends BaseRecord {
    private static final Logger logger = Logger.getLogger(ConfigRecord.class.getName());
    /**
     * Shared by every ConfigRecord; adapters added here are consulted in insertion order by
     * createRecord and getRecordDescription.
     */
    private static Collection allKnownRecordAdapters = new ArrayList();

    /** Current version of the ConfigRecord file format */
    private final static int		FILE_VERSION = 1;
    /** File marker for ConfigRecord. */
    private final static long		FILE_MARKER = -7272509545061729924L;

    /**
     * Constructor.
     *
     * @param deviceID id of associated device
     * @param recordID id of this record.
     */
    public ConfigRecord(int deviceID, int recordID) {
        super(deviceID, constructRecordId(recordID));
    }

    /**
     * Record ids are boxed as Integer; write relies on this when it casts getRecordID back to
     * Integer.
     */
    static public Object constructRecordId(int recordId) {
        return new Integer(recordId);
    }

    public boolean localCacheOK() {
        return true;
    }

    /******************************************************************************************************************
     * Functions to make accessing Float8Field simpler.
     */
    public void setFloatField(String name, float value) {
        ((Float8Field)getField(name)).setValue(new Float(value));
    }

    /**
     * The named field's value must be a Number, otherwise the cast throws ClassCastException.
     */
    public float getFloatField(String name) {
        return ((Number)getField(name).getValue()).floatValue();
    }

    /**
     * Truncates through Number.intValue, so a stored 2.7 yields 2.
     */
    public int getIntField(String name) {
        return ((Number)getField(name).getValue()).intValue();
    }

    /******************************************************************************************************************
     * Record file management.
     */

    /**
     * Write the record to a DataOutputStream.
     */
    public void write(DataOutputStream dos) throws IOException {
        int ary[];

        FileUtils.writeMarkerAndVersion(dos, FILE_MARKER, FILE_VERSION);

        dos.writeInt(deviceId);
        dos.writeInt(((Integer) getRecordID()).intValue());

        // The image is sized from getByteLength and filled by putToBytes; each element is then
        // written as a full four-byte int, so a 3-byte record takes 12 bytes after its length.
        ary = new int[this.getByteLength()];
        this.putToBytes(ary, 0);

        dos.writeInt(ary.length);
        for (int n=0; n<ary.length; n++)
            dos.writeInt(ary[n]);
    }

    /**
     * Read a configuration record from the given DataInputStream.
     */
    public static ConfigRecord read(DataInputStream dis) throws IOException {
        ConfigRecord rec;
        FileUtils.readFileVersion(dis,
                "ConfigRecord", FILE_MARKER, FILE_VERSION);
        int devID = dis.readInt();
        int recID = dis.readInt();

        // May be null when no registered adapter knows this device and record id.
        rec = ConfigRecord.createRecord(devID, recID);
        if (rec == null) {
            logger.warning("Failed to read record "+devID+", "+recID+".  Ignoring record data.");
        }

        // The data block is consumed even when rec is null, so the stream stays positioned at the
        // start of whatever follows this record.
        int length = dis.readInt();
        int ary[] = new int[length];
        for (int n=0; n < length; n++)
            ary[n] = dis.readInt();
        if (rec!=null)
            rec.setFromBytes(ary, 0);
        return rec;
    }

    /**
     * Get record description.
     */
    public static String getRecordDescription(int deviceID, int recordID) {
        String ret = null;
        Iterator it = allKnownRecordAdapters.iterator();
        // Stops at the first adapter returning non-null; if none answers, a generic text naming
        // the record id is used.
        while (ret == null && it.hasNext())
            ret = ((ConfigRecordAdapterInterface) it.next()).getRecordDescription(deviceID, recordID);
        if (ret == null)
            ret = "Configuration record id "+ recordID;
        return ret;
    }

    /**
     * Factory method to create a configuration record based on known information.
     */
    public static ConfigRecord createRecord(int deviceID, int recordID) {
        ConfigRecord ret = null;
        Iterator it = allKnownRecordAdapters.iterator();
        while (ret == null && it.hasNext())
            ret = ((ConfigRecordAdapterInterface) it.next()).createRecord(deviceID, recordID);
        return ret;
    }

    /**
     * Add an adapter for attempted recognition of config records.
     */
    public static void addKnownRecordAdapter (ConfigRecordAdapterInterface adapter) {
        synchronized (allKnownRecordAdapters) {
            // Duplicates, judged by equals, are ignored so an adapter is never consulted twice.
            if (!allKnownRecordAdapters.contains(adapter)) {
                allKnownRecordAdapters.add(adapter);
            }
        }
    }
}
