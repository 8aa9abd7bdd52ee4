package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Record set that is tied to both a device ID and a definition ID, and is written with its own
 * marker and version.
 */
public class ByteRecordSet extends RecordSet
{
	/**
	 * File information
	 */
	private final int originalDefinitionId;
	private final static int FILE_VERSION = 1;
	private static final long FILE_MARKER = 1263332511627593028L;

	/**
	 * Allocates a new RecordSet object and associates it with the specified Device.
	 *
	 * @param originalDeviceId Device associated with the RecordSet
	 */
	public ByteRecordSet(int originalDeviceId, int originalDefinitionId)
	{
		super(originalDeviceId);
		this.originalDefinitionId = originalDefinitionId;
	}

	/**
	 * Allocates a new RecordSet as a copy of the provided RecordSet.
	 *
	 * @param recordSet RecordSet to copy
	 */
	public ByteRecordSet(ByteRecordSet recordSet)
	{
		// Copies the persistent map, so that changes to the copy do not reach the original's map.
		this(recordSet, recordSet.getPersistentRecordMapCopy());
	}

	/**
	 * Allocates a new RecordSet with the provided record map.
	 *
	 * @param recordSet RecordSet supplying the device and definition IDs
	 * @param recordMap Record map of the new RecordSet
	 */
	private ByteRecordSet(ByteRecordSet recordSet, Map recordMap)
	{
		super(recordSet.getDeviceId());
		this.originalDefinitionId = recordSet.originalDefinitionId;
		setPersistedMap(recordMap);
	}

	public int getDefinitionId()
	{
		return originalDefinitionId;
	}

	public RecordSet createSubset(Object[] removeItems)
	{
        return new ByteRecordSet(this,
        	RecordSet.cloneRecordMap(getPersistentRecordMap(), removeItems));
	}

	/**
	 * <b>Object persistence</b><br>
	 * {@link #write(DataOutputStream)}<br>
	 * {@link #read(DataInputStream)}<br>
	 * <p>
	 * Writes the object to the provided stream.
	 *
	 * @param dataStream Stream to write to
	 * @throws IOException
	 */
	public synchronized void write(DataOutputStream dataStream) throws IOException
	{
		FileUtils.writeMarkerAndVersion(dataStream, FILE_MARKER, FILE_VERSION);
		dataStream.writeInt(originalDeviceId);
		dataStream.writeInt(originalDefinitionId);

		// The volatile map is written, not the persistent map, so edits that have not been
		// persisted are saved as well.
		writeRecordMap(dataStream, volatileRecordMap);
	}

	public synchronized static void writeNull(DataOutputStream dataStream) throws IOException
	{
		FileUtils.writeMarkerAndVersion(dataStream, FILE_MARKER, FILE_VERSION);
		// A device ID of 0 stands for a null set; read returns null when it sees it. No definition
		// ID or map follows.
		dataStream.writeInt(0);
	}

	/**
	 * Reads the object from the provided stream.
	 *
	 * @param dataStream Stream to read from
	 * @return The RecordSet read, or {@code null} if a null set was written
	 * @throws IOException
	 */
	public static RecordSet read(DataInputStream dataStream) throws IOException
	{
		int originalDeviceId = readDeviceId(dataStream);
	    // This 0 is the sentinel that writeNull writes; the reads after it happen only for a real
	    // set.
	    if (originalDeviceId == 0)
	    {
	        return null;
	    }
		int originalDefinitionId = dataStream.readInt();

		Map recordMap = RecordSet.readRecordMap(dataStream, reader);

		ByteRecordSet recordSet = new ByteRecordSet(originalDeviceId, originalDefinitionId);
		recordSet.setPersistedMap(recordMap);
		return recordSet;
	}

	public static int readDeviceId(DataInputStream dataStream) throws IOException
	{
		// Reads and checks the marker and version first, so this call must come before any other
		// read of the set.
		FileUtils.readFileVersion(dataStream, "ByteRecordSet", FILE_MARKER, FILE_VERSION);
		return dataStream.readInt();
	}

	/**
	 * Dynamic reader object.
	 */
	protected static RecordSet.RecordReader reader = new RecordSet.RecordReader()
	{
		public BaseRecord read(DataInputStream dataStream) throws IOException
		{
			return ByteRecord.read(dataStream);
		}
	};
}
