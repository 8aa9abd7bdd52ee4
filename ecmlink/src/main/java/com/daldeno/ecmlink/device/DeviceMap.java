/*
 * Holds a registry of device managers keyed by manager id, filled on first use, and answers
 * device-id questions by asking each registered manager in turn. Each lookup goes through
 * getAllKnownDeviceManagers or getDeviceManagerByManagerId, which install the managers under the
 * map's lock before reading. Id-based searches stop at the first manager that claims the id, so if
 * two managers claim the same id, the Hashtable's iteration order decides which one answers.
 */
package com.daldeno.ecmlink.device;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.mitsu.MitsuDeviceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public final class DeviceMap {
	public static final int NULL_DEVICE_ID = 0x00000000;  
	
	public static final int DSMLINK_95DSM_V1_DEVICE_ID = 0x00000001; 
	
	public static final int DSMLINK_95DSM_V2_DEVICE_ID = 0x00000002; 
	public static final int ECMLINK_95DSM_V3_DEVICE_ID = 0x00000003;
	public static final int ECMLINK_95DSM_V3LITE_DEVICE_ID = 0x00000008; 
	
	public static final int DSMLINK_93DSM_V2_DEVICE_ID = 0x00000010;  

	public static final int ECMLINK_93DSM_V3_DEVICE_ID = 0x00000011; 
			
	public static final int ECMLINK_93DSM_V3LITE_DEVICE_ID = 0x00000018;    
	
	public static final int ECMLINK_EVO3_V3LITE_DEVICE_ID = 0x00000020;

	public static final int MITSU_PRE95_DEVICE_ID = 0x7F000000;
	public static final int MITSU_97UP_DEVICE_ID = 0x7E000000;
	
	public static final int MITSU_DEVICE_ID_MASK = 0xFF000000;
	
	public static final int NULL_DEVICE_MANAGER_ID = 0;
	
	public static final int ECMLINK_DEVICE_MANAGER_ID = 1;
	public static final int MITSU_DEVICE_MANAGER_ID = 2;
	
	public static final int NULL_FIRMWARE_ID = -1;
	
	public static final int MAX_FIRMWARE_ID = 0xFFFF;
	
	private static final Map knownManagers = new Hashtable();
	private static final Logger logger = Logger.getLogger(DeviceMap.class.getName());
	
	private static void installKnownManagers() {
		synchronized (knownManagers) {
			// The empty check makes installation happen once; both puts run under one lock, so no
			// caller sees a map holding only one manager.
			if (knownManagers.isEmpty()) {
				knownManagers.put(new Integer(ECMLINK_DEVICE_MANAGER_ID), new ECMLinkDeviceManager());
				logger.fine("Installed ECMLink DeviceManager");
				knownManagers.put(new Integer(MITSU_DEVICE_MANAGER_ID), new MitsuDeviceManager());
				logger.fine("Installed Mitsu DeviceManager");
			}
		}
	}
	
	public static String getDeviceDisplayName(int deviceId) {
		String displayName = null;
		
		// The loop ends at the first supporting manager that returns a non-null name; a supporting
		// manager that returns null lets the search go on.
		for (Iterator iter = getAllKnownDeviceManagers().iterator(); displayName == null && iter.hasNext(); ) {
			DeviceManager nextManager = (DeviceManager) iter.next();
			if (nextManager.supportsDeviceId(deviceId)) {
				displayName = nextManager.device_getDeviceDisplayName(deviceId);
			}
		}
		
		// No manager gave a name, so a warning is logged and a placeholder is returned, which
		// means callers never get null.
		if (displayName == null) {
			logger.warning("Invalid deviceId: " + deviceId);
			displayName = "UNKNOWN DEVICE";
		}
		
		return displayName;
	}
	
	public static Collection getAllKnownDeviceManagers() {
		Collection coll;
		synchronized (knownManagers) {
			installKnownManagers();
			// Callers get a read-only view, so they cannot add or remove managers through it.
			coll = Collections.unmodifiableCollection(knownManagers.values());
		}
		return coll;
	}
	
	public static boolean isValidDeviceId(int deviceId) {
	    boolean valid = false;
	    
	    for (Iterator iter = getAllKnownDeviceManagers().iterator(); !valid && iter.hasNext(); ) {
	    	DeviceManager devMgr = (DeviceManager) iter.next();
	    	valid = devMgr.device_supportsDeviceId(deviceId);
	    }
	    
	    return valid;
	}
	
	public static DeviceManager getDeviceManagerForDevice(int deviceId) {
		DeviceManager matchingManager = null;
		// Returns null when no manager supports the id.
		for (Iterator iter = getAllKnownDeviceManagers().iterator(); matchingManager == null && iter.hasNext(); ) {
			DeviceManager manager = (DeviceManager) iter.next();
			if (manager.device_supportsDeviceId(deviceId)) {
				matchingManager = manager;
			}
		}
		return matchingManager;
	}
	
	public static DeviceManager getDeviceManagerByManagerId(int managerId) {
		DeviceManager matchingManager = null;
		synchronized (knownManagers) {
			installKnownManagers();
			// Only ids 1 and 2 are installed, so any other id, such as NULL_DEVICE_MANAGER_ID (0),
			// yields null.
			matchingManager = (DeviceManager) knownManagers.get(new Integer(managerId));
		}
		return matchingManager;
	}
}
