package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A set of records that can be persisted to file.  This version of a RecordSet allows reading
 * and writing via the ConfigRecord file I/O methods.
 */
public class ConfigRecordSet extends RecordSet {
    /** Current version of the RecordSet file format */
    protected final static int		FILE_VERSION = 1;
    /** File marker for RecordSet */
    protected final static long		FILE_MARKER = 1263332511627593028L;

    /**
     * Reader that reads ConfigRecords from a stream.
     */
    protected static RecordReader reader = new RecordReader() {
        public BaseRecord read(DataInputStream dis) throws IOException { return ConfigRecord.read(dis); }
    };

    /**
     * Construct a new empty ConfigRecordSet.
     *
     * @param deviceID the device this RecordSet is associated with
     */
    public ConfigRecordSet(int deviceID) {
        super(deviceID);
    }

    /**
     * Create a copy of a given ConfigRecordSet.
     *
     * @param srcSet RecordSet to clone.
     */
    public ConfigRecordSet (ConfigRecordSet srcSet) {
        this(srcSet, srcSet.getPersistentRecordMapCopy());
    }

    /**
     * Private constructor used for copies and subsets.
     */
    private ConfigRecordSet (ConfigRecordSet srcSet, Map persistedMap) {
        super (srcSet.getDeviceId());
        setPersistedMap (persistedMap);
    }

    public RecordSet createSubset(Object[] maj) {
        return new ConfigRecordSet(this, cloneRecordMap(getPersistentRecordMap(), maj));
    }

    /**
     * Layout: set marker and version, original device id, then the record map, each record written
     * through ConfigRecord.write.
     */
    public synchronized void write(DataOutputStream dos) throws IOException {
        FileUtils.writeMarkerAndVersion(dos, FILE_MARKER, FILE_VERSION);
        dos.writeInt(originalDeviceId);
        writeRecordMap(dos, volatileRecordMap);
    }

    /**
     * Read a record set from the given DataInputStream.
     */
    public static RecordSet read(DataInputStream dis) throws IOException {
        RecordSet ret;
        int devID = readDeviceId(dis);
        Map map = readRecordMap(dis, reader);
        ret = new ConfigRecordSet(devID);
        ((ConfigRecordSet)ret).setPersistedMap(map);
        return ret;
    }
    /**
     * Reads the header and device id only, and leaves the stream at the start of the record map.
     */
    public static int readDeviceId(DataInputStream dis) throws IOException {
        FileUtils.readFileVersion(dis,
                "ConfigRecordSet", FILE_MARKER, FILE_VERSION);
        return dis.readInt();
    }

}
