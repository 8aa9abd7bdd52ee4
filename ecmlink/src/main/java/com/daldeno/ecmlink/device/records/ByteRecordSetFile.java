/*
 * Writes and reads a record set file. The file holds an outer marker and version, then the
 * ByteRecordSet's own header, ids and records. load and readDeviceId both consume the outer header
 * first, so readDeviceId can fetch the device id without reading the records.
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

public class ByteRecordSetFile extends RecordSetFile
{
	/**
	 * File information
	 */
	private final static int FILE_VERSION = 1;
	private static final long FILE_MARKER = 8035563719348299419L;

	public ByteRecordSetFile(RecordSet recordSet, File file)
    {
        super(recordSet, file);
    }

	public void writeToFile(File file) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(
			new BufferedOutputStream(new FileOutputStream(file)));

		// The outer header must come first, because load and readDeviceId read it before the set.
		FileUtils.writeMarkerAndVersion(dos, FILE_MARKER, FILE_VERSION);
		getRecordSet().write(dos);
		dos.close();
	}

    public static RecordSetFile load(File file) throws IOException
    {
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        FileUtils.readFileVersion(dis, "ByteRecordSetFile", FILE_MARKER, FILE_VERSION);
        // The result is null when the set was written by writeNull.
        RecordSet rs = ByteRecordSet.read(dis);
        dis.close();
        return new ByteRecordSetFile(rs, file);
    }

    public static int readDeviceId(DataInputStream dis) throws IOException
    {
    	FileUtils.readFileVersion(dis, "ByteRecordSetFile", FILE_MARKER, FILE_VERSION);
    	// Leaves the stream positioned just after the device id.
    	return ByteRecordSet.readDeviceId(dis);
    }
}
