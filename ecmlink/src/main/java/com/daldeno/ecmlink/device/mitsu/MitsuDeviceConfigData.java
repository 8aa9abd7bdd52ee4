/*
 * Stores a connected Mitsu device's serial number, definition id and config id, and writes them to
 * or reads them from a binary stream. write emits the base class data first, then a marker and
 * version, then the three ints. read starts at the marker, so the caller must already be past the
 * base data and supply the device id itself. The three ints must be read in the same order as
 * write emits them.
 */
package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MitsuDeviceConfigData extends DeviceConfigData {

	private static final int FILE_VERSION = 1;
	/**
	 * Written by write and checked by readFileVersion under the "MitsuConfig" label, so both sides
	 * must use the same value.
	 */
	private static final long FILE_MARKER = 338117247233637215L;

	final int serialNum;
	final int definitionId, configId;
	
	public MitsuDeviceConfigData(int connectedDeviceId, int serialNum, int definitionId, int configId) {
		
		super(connectedDeviceId);
		
		this.serialNum = serialNum;
		this.definitionId = definitionId;
		this.configId = configId;
	}

	public int getDeviceSerialNumber() {
		return serialNum;
	}
	/**
	 * The device id comes from the caller rather than the stream, because this class does not read
	 * the base data.
	 */
	static MitsuDeviceConfigData read(int deviceId, DataInputStream dis) throws IOException {	
		FileUtils.readFileVersion(dis, "MitsuConfig", FILE_MARKER, FILE_VERSION);

		int serialNumber = dis.readInt();
		int definitionId = dis.readInt();
		int configId = dis.readInt();

		return  new MitsuDeviceConfigData(deviceId, serialNumber, definitionId,configId);
	}
	public void write(DataOutputStream dos) throws IOException {	
		super.write(dos);
		FileUtils.writeMarkerAndVersion(dos, FILE_MARKER, FILE_VERSION);
	
		dos.writeInt(serialNum);
		dos.writeInt(definitionId);
		dos.writeInt(configId);
	}
}
