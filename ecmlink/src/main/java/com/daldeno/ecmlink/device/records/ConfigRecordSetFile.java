/*
 * Saves and loads a configuration record set as a file: its own marker and version header,
 * followed by the ConfigRecordSet stream that carries the set's header, device id and records.
 * load reverses writeToFile and binds the resulting set to the file it came from.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ConfigRecordSetFile.
 *
 * A subclass of RecordSetFile used to load and save the contents of a
 * configuration RecordSet to a file.
 */
public class ConfigRecordSetFile extends RecordSetFile {
    /** Current version of the file format. */
    private final static int		FILE_VERSION = 1;
    /** File marker for ConfigRecordSetFile */
    private final static long		FILE_MARKER = 8035563719348299419L;

    public ConfigRecordSetFile(RecordSet rs, File f) {
        super(rs, f);
    }

    public void writeToFile(File f) throws IOException {
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));

        FileUtils.writeMarkerAndVersion(dos, FILE_MARKER, FILE_VERSION);
        getRecordSet().write(dos);
        // Closing the data stream flushes the buffered output to the file.
        dos.close();
    }

    public static RecordSetFile load(File f) throws IOException {
        RecordSetFile recordSetFile;
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        FileUtils.readFileVersion(dis,
                "ConfigRecordSetFile", FILE_MARKER, FILE_VERSION);

        // The set's own header check and device id read happen inside ConfigRecordSet.read.
        RecordSet rs = ConfigRecordSet.read(dis);
        dis.close();
        recordSetFile = new ConfigRecordSetFile(rs, f);
        return recordSetFile;
    }

    /**
     * Reads both nested headers and stops after the device id, leaving the records unread, so a
     * caller can learn a file's device without loading its records.
     */
    public static int readDeviceId(DataInputStream dis) throws IOException {
        FileUtils.readFileVersion(dis,
                "ConfigRecordSetFile", FILE_MARKER, FILE_VERSION);
        return ConfigRecordSet.readDeviceId(dis);
    }
}
