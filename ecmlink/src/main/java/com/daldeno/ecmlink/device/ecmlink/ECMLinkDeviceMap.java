/*
 * Maps ECMLink device ids and device-definition list ids to display names, families (1G DSM, 2G
 * DSM, EVO1-3), firmware generations (v1, v2, v3, v3lite), latest definition ids and version
 * strings. All state is static constant tables. Each is* method checks an id against one int array
 * through ListUtil.isInList, and the composite checks and getVersionPrefix build on those arrays.
 * An id may sit in several arrays at once: 16 is both a 1G DSM and a v2 device, so family and
 * generation are separate questions.
 */
package com.daldeno.ecmlink.device.ecmlink;

import com.daldeno.ecmlink.util.ListUtil;

import java.util.logging.Logger;

public class ECMLinkDeviceMap {
    private static final Logger logger = Logger.getLogger(ECMLinkDeviceMap.class.getName());
	
	/**
	 * The 1G, 2G and EVO1-3 family arrays do not overlap, and together they hold the same eight
	 * ids as ALL_ECMLINK_DEVICE_IDS_LIST, so a new device id belongs in its family array and in
	 * that list.
	 */
	static final int[] ALL_ECMLINK_1GDSM_DEVICE_IDS_LIST = {16, 17, 24};
	static final int[] ALL_ECMLINK_2GDSM_DEVICE_IDS_LIST = {1, 2, 3, 8};
	static final int[] ALL_ECMLINK_E3_DEVICE_IDS_LIST = {32};
	/**
	 * The v1 {1}, v2 {2, 16} and v3 {3, 8, 17, 24, 32} arrays split the same eight ids without
	 * overlap. v3lite is a subset of v3, so a v3lite id also passes isV3Device.
	 */
	static final int[] ALL_V2_DEVICE_IDS_LIST = {2, 16};
	static final int[] ALL_V1_DEVICE_IDS_LIST = {1};
	static final int[] ALL_ECMLINK_DEVICE_IDS_LIST = {1, 2, 16, 3, 8, 17, 24, 32};
	/**
	 * getLatestDefinitionId reads these definition arrays and takes the last element, so new
	 * definition ids go at the end.
	 */
	static final int[] ALL_ECMLINK_1GDSM_V3_DEFINITION_IDS = {1, 2, 3, 4, 5};
	static final int[] ALL_ECMLINK_2GDSM_V3_DEFINITION_IDS = {1, 2, 3, 4, 5};
	static final int[] ALL_ECMLINK_E3_V3LITE_DEFINITION_IDS = {2, 3, 4, 5, 6};
	static final int[] ALL_ECMLINK_1GDSM_V3LITE_DEFINITION_IDS = {1, 2, 3};
	static final int[] ALL_ECMLINK_2GDSM_V3LITE_DEFINITION_IDS = {1, 2, 3};
	static final int[] ALL_V3_DEVICE_IDS_LIST = {3, 8, 17, 24, 32};
	static final int[] ALL_V3_LITE_DEVICE_IDS_LIST = {8, 24, 32};

	private static final String DSMLINK_95DSM_V1_NAME = "DSMLink 2G v1";
	private static final String DSMLINK_95DSM_V2_NAME = "DSMLink 2G v2";
	private static final String ECMLINK_95DSM_V3_NAME = "ECMLink 2G DSM v3";
	private static final String ECMLINK_95DSM_V3LITE_NAME = "ECMLink 2G DSM v3lite";
	private static final String DSMLINK_93DSM_V1_NAME = "DSMLink 1G v2";
	private static final String ECMLINK_93DSM_V3_NAME = "ECMLink 1G DSM v3";
	private static final String ECMLINK_93DSM_V3LITE_NAME = "ECMLink 1G DSM v3lite";
	private static final String ECMLINK_EVO3_NAME = "ECMLink EVO1-3 v3lite";
	/**
	 * getLatestDefinitionId returns this for any id without a definition array, which includes the
	 * v1/v2 ids 1, 2 and 16 and all unknown ids.
	 */
	public static final int NULL_DEFINITION_ID = -1;

	//List ids for the device definitions list
	public static final int ECMLINK_1GDSM_V1V2_LIST_ID = 1;
	public static final int ECMLINK_2GDSM_V1V2_LIST_ID = 2;
	public static final int ECMLINK_1GDSM_V3_LIST_ID = 3;
	public static final int ECMLINK_2GDSM_V3_LIST_ID = 4;
	public static final int ECMLINK_EVO3_V3_LIST_ID = 5;

	//Display names for the device definitions list
	private static final String ECMLINK_1G_V1V2_LIST_NAME = "DSMLink v2 - 1G DSM";
	private static final String ECMLINK_2G_V1V2_LIST_NAME = "DSMLink v1/v2 - 2G DSM";
	private static final String ECMLINK_1G_V3_LIST_NAME = "ECMLink v3 - 1G DSM";
	private static final String ECMLINK_2G_V3_LIST_NAME = "ECMLink v3 - 2G DSM";
	private static final String ECMLINK_EVO3_V3_LIST_NAME = "ECMLink v3 - EVO1-3";
	
	/**
	 * Returns null for an id outside the eight known devices, whereas getListDisplayName and
	 * getVersionPrefix return "unknown".
	 */
	public static String getDeviceDisplayName(int deviceId) {
		switch (deviceId) {
		case 1: return DSMLINK_95DSM_V1_NAME;
		case 2: return DSMLINK_95DSM_V2_NAME;
		case 16: return DSMLINK_93DSM_V1_NAME;
		case 3: return ECMLINK_95DSM_V3_NAME;
		case 8: return ECMLINK_95DSM_V3LITE_NAME;
		case 17: return ECMLINK_93DSM_V3_NAME;
		case 24: return ECMLINK_93DSM_V3LITE_NAME;
		case 32: return ECMLINK_EVO3_NAME;
		default: return null;
		}
	}
	
	public static boolean isECMLinkDevice(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_ECMLINK_DEVICE_IDS_LIST);
	}
	
	public static boolean is1GDSMDevice(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_ECMLINK_1GDSM_DEVICE_IDS_LIST);
	}
	
	public static boolean is2GDSMDevice(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_ECMLINK_2GDSM_DEVICE_IDS_LIST);
	}
	
	public static boolean isEVO3Device(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_ECMLINK_E3_DEVICE_IDS_LIST);
	}
	
	public static boolean isV1Device(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_V1_DEVICE_IDS_LIST);
	}
	
	public static boolean isV2Device(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_V2_DEVICE_IDS_LIST);
	}
	
	public static boolean isV1V2Device(int deviceId) {
		return (isV1Device(deviceId) || isV2Device(deviceId));
	}
	
	public static boolean isV3Device(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_V3_DEVICE_IDS_LIST);
	}
	
	public static boolean isV3LiteDevice(int deviceId) {
		return ListUtil.isInList(deviceId, ALL_V3_LITE_DEVICE_IDS_LIST);
	}

	/**
	 * true if both devices belong to the same family (1G DSM, 2G DSM or EVO1-3)
	 */
	public static boolean isSameFamilyDevice(int deviceId, int deviceId2) {
		// Both ids must pass the same family check, so an id in no family array gives false even
		// when both ids are equal. For example, (99, 99) gives false while (17, 24) gives true.
		return (is1GDSMDevice(deviceId) && is1GDSMDevice(deviceId2))
			|| (is2GDSMDevice(deviceId) && is2GDSMDevice(deviceId2))
			|| (isEVO3Device(deviceId) && isEVO3Device(deviceId2));
	}

	/**
	 * Picks the definition array by exact device id and returns its last entry: 24 and 8 give 3,
	 * 32 gives 6, and 17 and 3 give 5.
	 */
	public static int getLatestDefinitionId(int deviceId) {
		switch (deviceId) {
		case 24: return ALL_ECMLINK_1GDSM_V3LITE_DEFINITION_IDS[ALL_ECMLINK_1GDSM_V3LITE_DEFINITION_IDS.length - 1];
		case 8: return ALL_ECMLINK_2GDSM_V3LITE_DEFINITION_IDS[ALL_ECMLINK_2GDSM_V3LITE_DEFINITION_IDS.length - 1];
		case 32: return ALL_ECMLINK_E3_V3LITE_DEFINITION_IDS[ALL_ECMLINK_E3_V3LITE_DEFINITION_IDS.length - 1];
		case 17: return ALL_ECMLINK_1GDSM_V3_DEFINITION_IDS[ALL_ECMLINK_1GDSM_V3_DEFINITION_IDS.length - 1];
		case 3: return ALL_ECMLINK_2GDSM_V3_DEFINITION_IDS[ALL_ECMLINK_2GDSM_V3_DEFINITION_IDS.length - 1];
		default: return NULL_DEFINITION_ID;
		}
	}

	public static String getListDisplayName(int listId) {
		switch (listId) {
		case ECMLINK_1GDSM_V1V2_LIST_ID: return ECMLINK_1G_V1V2_LIST_NAME;
		case ECMLINK_2GDSM_V1V2_LIST_ID: return ECMLINK_2G_V1V2_LIST_NAME;
		case ECMLINK_1GDSM_V3_LIST_ID: return ECMLINK_1G_V3_LIST_NAME;
		case ECMLINK_2GDSM_V3_LIST_ID: return ECMLINK_2G_V3_LIST_NAME;
		case ECMLINK_EVO3_V3_LIST_ID: return ECMLINK_EVO3_V3_LIST_NAME;
		// Unknown list ids are logged as a warning and named "unknown" rather than throwing.
		default: logger.warning("Invalid listId: " + listId);return "unknown";
		}
	}

	/**
	 * 
	 * @param listId list id of a device list definition
	 * @return true if it is an 1G DSM device list
	 */
	public static boolean is1GDSMList(int listId) {
		return (listId == ECMLINK_1GDSM_V1V2_LIST_ID) || (listId == ECMLINK_1GDSM_V3_LIST_ID);
	}

	/**
	 * 
	 * @param listId list id of a device list definition
	 * @return true if it is an 2G DSM device list
	 */
	public static boolean is2GDSMList(int listId) {
		return (listId == ECMLINK_2GDSM_V1V2_LIST_ID) || (listId == ECMLINK_2GDSM_V3_LIST_ID);
	}
	
	/**
	 * 
	 * @param listId list id of a device list definition
	 * @return true if it is an DSM v1,v2 device list
	 */
	public static boolean isV1V2DSMList(int listId) {
		return (listId == ECMLINK_1GDSM_V1V2_LIST_ID) || (listId == ECMLINK_2GDSM_V1V2_LIST_ID);
	}
	
	/**
	 * 
	 * @param listId list id of a device list definition
	 * @return true if it is an DSM v3 device list
	 */
	public static boolean isV3List(int listId) {
		// The EVO1-3 list counts as v3 but as neither 1G nor 2G, because is1GDSMList and
		// is2GDSMList test only the DSM list ids.
		return (listId == ECMLINK_1GDSM_V3_LIST_ID) || (listId == ECMLINK_2GDSM_V3_LIST_ID) || (listId == ECMLINK_EVO3_V3_LIST_ID);
	}

	public static String getDeviceVersionString(int deviceId, int versionCode) {
		String retVal = getVersionPrefix(deviceId);
		// Only v3 ids get a firmware version appended, made from the high and low bytes of
		// versionCode. For example, device 17 with 0x0312 gives "3" + ".3.18" = "3.3.18". Bits
		// above 16 are masked away, and v1/v2 ids return just the prefix.
		if (ListUtil.isInList(deviceId, ALL_V3_DEVICE_IDS_LIST)) {
			String strVal = 
					Integer.toString((versionCode & 0xFF00) >> 8) + "." + Integer.toString(versionCode & 0xFF); 
			retVal += "." + strVal;
		}
		return retVal;
	}

	public static String getVersionPrefix(int deviceId) {
		// Checks v1, then v2, then v3; the arrays do not overlap, so each known id maps to one
		// digit (16 gives "2", 24 gives "3"). Any other id logs a warning and gives "unknown",
		// which getDeviceVersionString then returns unchanged.
		if (ListUtil.isInList(deviceId, ALL_V1_DEVICE_IDS_LIST))
			return "1";
		if (ListUtil.isInList(deviceId, ALL_V2_DEVICE_IDS_LIST))
			return "2";
		if (ListUtil.isInList(deviceId, ALL_V3_DEVICE_IDS_LIST))
			return "3";
		logger.warning("Invalid deviceId: " + deviceId);
		return "unknown";
	}
}
