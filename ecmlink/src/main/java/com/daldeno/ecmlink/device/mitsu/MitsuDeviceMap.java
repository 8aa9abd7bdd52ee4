package com.daldeno.ecmlink.device.mitsu;

/**
 * A class that provides useful information for identifying a device's IDs
 *  by name.
 */
public class MitsuDeviceMap {
	public static final int	DEFINITION_ID_PRE95	= 181;
	public static final int DEFINITION_ID_97UP	= 152;

	/**
	 * Devices in a known family share one location-definition ID whatever ID was requested; only
	 * unknown families pass requestedId through.
	 */
	public static int convertToLocationDefinitionId(int deviceId, int requestedId) {
		if (isPre95DeviceId(deviceId)) {
			return DEFINITION_ID_PRE95;
		} else if (is97UpDeviceId(deviceId)) {
			return DEFINITION_ID_97UP;
		} else {
			// Not supported - Use requested.
			return requestedId;
		}
	}
	
	public static boolean isPre95DeviceId(int deviceId) {
		return (deviceId & 0xff000000) == 0x7F000000;
	}
	
	public static boolean is97UpDeviceId(int deviceId) {
		return (deviceId & 0xff000000) == 0x7E000000;
	}
	
}
