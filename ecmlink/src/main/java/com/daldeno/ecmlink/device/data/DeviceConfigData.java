package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The static configuration of a device interface for use with a dataset.
 */
public abstract class DeviceConfigData
{
	private static final int FILE_VERSION = 1;
	/**
	 * Written first and checked first when reading, to spot a stream that holds no config chunk.
	 */
	private static final long FILE_MARKER = 87287003018730603L;

	protected final int deviceId;

	protected DeviceConfigData(int deviceId)
	{
		this.deviceId = deviceId;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	/**
	 * Zero unless a subclass overrides it.
	 */
	public int getDeviceSerialNumber() { return 0; }

	/**
	 * Reads the contents of the next chunk in the stream into a DeviceConfigData; its actual type is decided by the
	 * datastream interface of the device manager registered for the stored device ID.
	 */
	public static DeviceConfigData read(DataInputStream dis) throws IOException
	{
		if (dis.readLong() != FILE_MARKER)
			throw new IOException("Missing appropriate header information");

		int fileVersion = dis.readInt();
		// Older versions are accepted; only versions newer than this code are rejected.
		if (fileVersion > FILE_VERSION)
			throw new IOException("Incompatible file version");

		int deviceId = dis.readInt();
		DeviceManager man = DeviceMap.getDeviceManagerForDevice(deviceId);
		if (man == null)
			throw new IOException("Failed to find device manager for ID " + deviceId);
		// The device's own interface parses the rest of the chunk; null is returned when the
		// manager has none.
		DeviceDatastreamInterface ddi = man.getDatastreamInterface();
		if (ddi != null)
			return ddi.readConfigData(deviceId, dis);
		else
			return null;
	}

	/**
	 * Writes the header: file marker, file version and device ID.
	 */
	public void write(DataOutputStream dos) throws IOException
	{
		dos.writeLong(FILE_MARKER);
		dos.writeInt(FILE_VERSION);
		dos.writeInt(deviceId);
	}
}
