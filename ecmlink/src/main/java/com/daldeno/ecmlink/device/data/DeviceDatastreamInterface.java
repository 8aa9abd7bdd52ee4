package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.device.DeviceException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Access to the live data stream, TOC and static configuration of a device.
 */
public interface DeviceDatastreamInterface
{
	/**
	 * Callers skip stopping a device that is not connected.
	 */
	boolean isConnected();

	/**
	 * If set to true, starts up the streaming of data to the previously set listener.
	 */
	void setStreaming(boolean enabled) throws DeviceException, IOException;

	/**
	 * Returns the current value of the Table of Contents (or whatever format the device happens to use to
	 * list where to find live data inside broadcasts/streams). Some devices may return null.
	 */
	LocationTOC getLiveTOC(boolean forceRead) throws DeviceException, IOException;

	/**
	 * Hands the TOC to the device; callers get the stored copy updated only through a later cache
	 * data change.
	 */
	void setLiveTOC(LocationTOC toc) throws DeviceException, IOException;

	/**
	 * Returns the static data as read from the device
	 * @throws DeviceException Device communication exception
	 * @throws IOException I/O failure while reading the data
	 */
	DeviceConfigData getStaticConfigData() throws DeviceException, IOException;

	/**
	 * Reads the body that follows the header written by DeviceConfigData.write.
	 */
	DeviceConfigData readConfigData(int deviceId, DataInputStream dis) throws IOException;

	/**
	 * Must be set before streaming is enabled, since data goes to this listener.
	 */
	void setDatastreamListener(DatastreamListener listener);
}
