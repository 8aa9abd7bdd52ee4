/*
 * Connects the abstract datastream to a live MitsuDeviceManager, and each method passes straight
 * through to that manager. Config data is a fresh snapshot of the manager's connected ids built on
 * every call, while the location TOC and streaming state are read and set directly on the manager.
 */
package com.daldeno.ecmlink.device.mitsu;

import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.AbstractDeviceDatastream;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.data.LocationTOC;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Supports data streams from a live Mitsu device.
 */
public final class MitsuDeviceDatastream extends AbstractDeviceDatastream {

	private final MitsuDeviceManager manager;
	
	MitsuDeviceDatastream(MitsuDeviceManager manager) {
		this.manager = manager;
	}

	public boolean isConnected() {
		return manager.isConnected();
	}
	
	/**
	 * Makes four separate queries to the manager, and any of them can throw; the result is a new
	 * object on every call.
	 */
	public DeviceConfigData getStaticConfigData() throws DeviceException, IOException {		
		int devId = manager.getConnectedDeviceId();
		int serialNum = manager.getConnectedSerialNum();
		int definitionId = manager.getConnectedDefinitionID();
		int configId = manager.getConnectedConfigID();
		return new MitsuDeviceConfigData(devId, serialNum, definitionId, configId);
	}
	
	public LocationTOC getLiveTOC(boolean oneTime) throws DeviceException, IOException {
		return manager.getConnectedLocationTOC();
	}
	public void setLiveTOC(LocationTOC toc) throws DeviceException, IOException {

		manager.setConnectedLocationTOC(toc);
	}

	/**
	 * Passes the caller's device id to MitsuDeviceConfigData.read, which only reads from the
	 * marker onward.
	 */
	public DeviceConfigData readConfigData(int connectedDeviceId, DataInputStream dis) throws IOException {
		return MitsuDeviceConfigData.read(connectedDeviceId, dis);
	}
	
	public void setStreaming(boolean on) throws DeviceException, IOException {
		manager.setStreaming(on);
	}
}
