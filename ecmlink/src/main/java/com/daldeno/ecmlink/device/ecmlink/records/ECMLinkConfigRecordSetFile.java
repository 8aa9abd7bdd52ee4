package com.daldeno.ecmlink.device.ecmlink.records;

import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.device.records.RecordSetFile;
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
 * Stores the ECMLink Device common configuration records
 */
public class ECMLinkConfigRecordSetFile extends RecordSetFile {

    /**
     * Current version of the file format
     */
    private static final int FILE_VERSION = 1;

    /**
     * Uniquely identifies this file type
     */
    private static final long FILE_MARKER = 8035563719348299419L;

    /**
     * Construct a new ECMLinkConfigRecordSetFile
     *
     * @param recordSet The record set to save to file
     * @param file      The file to save to
     */
    public ECMLinkConfigRecordSetFile(RecordSet recordSet, File file) {
        super(recordSet, file);
    }

    public void writeToFile(File file) throws IOException {
        // If writing throws, close() is skipped and the stream stays open.
        DataOutputStream output = new DataOutputStream(
                new BufferedOutputStream(
                        new FileOutputStream(file)));

        // This outer marker is separate from the record set's own marker, so a file holds two
        // headers in turn.
        FileUtils.writeMarkerAndVersion(
                output, FILE_MARKER, FILE_VERSION);

        getRecordSet().write(output);
        output.close();
    }

    /**
     * Load an ECMLinkConfigRecordSet and return a ECMLinkConfigRecordSetFile
     * from disk
     *
     * @param file The file to read from
     * @return The loaded ECMLinkConfigRecordSetFile
     * @throws IOException From underlying streams
     */
    public static RecordSetFile load(File file) throws IOException {
        DataInputStream input = new DataInputStream(
                new BufferedInputStream(
                        new FileInputStream(file)));

        // The outer header must be checked before the record set reads its own, since both are
        // read in sequence from the same stream.
        FileUtils.readFileVersion(input,
                "ECMLinkConfigRecordSetFile",
                FILE_MARKER,
                FILE_VERSION);

        RecordSet rs = ECMLinkConfigRecordSet.read(input);

        input.close();

        return new ECMLinkConfigRecordSetFile(rs, file);
    }

    /**
     * Reads and returns the originalDeviceId field
     *
     * @param input The input stream to read
     * @return The originalDeviceId
     * @throws IOException On IO failures
     */
    public static int readDeviceId(DataInputStream input) throws IOException {
        // This consumes the file header so that ECMLinkConfigRecordSet.readDeviceId starts at the
        // record set's marker.
        FileUtils.readFileVersion(input,
                "ECMLinkConfigRecordSetFile",
                FILE_MARKER,
                FILE_VERSION);

        return ECMLinkConfigRecordSet.readDeviceId(input);
    }
}
