package com.daldeno.ecmlink.device;

import com.jgoodies.binding.beans.Model;

import java.util.Iterator;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * 
 * This class tracks the main and auxiliary device managers (up to one of each)
 * to support a maximum of two active devices.
 * 
 * It is a singleton.
 * 
 */
public class DeviceManagerFactory extends Model {
	/**
	 * The property name for the property for the main device manager.
	 */
	public static final String PROPERTYNAME_MAIN_DEVICE_MANAGER = "mainDeviceManager";

	/**
	 * The property name for the property for the auxiliary device manager.
	 */
	public static final String PROPERTYNAME_AUX_DEVICE_MANAGER = "auxDeviceManager";

	/**
	 * The name of the property that indicates the ID of the main device
	 * manager.
	 */
	private static final String PROPERTYNAME_MAIN_DEVICE_MANAGER_ID = "mainDeviceManagerId";

	/**
	 * The name of the property that indicates the ID of the auxiliary device
	 * manager.
	 */
	private static final String PROPERTYNAME_AUX_DEVICE_MANAGER_ID = "auxDeviceManagerId";

	/**
	 * The default device manager ID.
	 */
	private static final int DEFAULT_MAIN_DEVICE_MANAGER_ID = 1;

	/**
	 * Our logger instance for this class.
	 */
	private static final Logger logger = Logger
			.getLogger(DeviceManagerFactory.class.getName());

	/**
	 * The ID for the main device manager.
	 */
	int mainDMId;

	/**
	 * The ID for the auxiliary device manager. This may be zero to indicate
	 * none is to be installed.
	 */
	int auxDMId;

	/**
	 * Preferences node used for restoring the device manager details.
	 */
	private Preferences restorePrefs;

	/**
	 * The instance of the class used to communicate with the main, default
	 * connected device.
	 */
	private DeviceManager mainDM;

	/**
	 * The instance of the class used to communicate with the auxiliary connect
	 * device, or null if there is none.
	 */
	private DeviceManager auxDM;

	/**
	 * The singleton instance of the class - lazy loaded.
	 */
	private static DeviceManagerFactory instance;

	/**
	 * Set to true at startup if running from the Tools perspective.
	 */
	private static boolean runningAsTools = false;

	/**
	 * These public names differ from the private mainDeviceManagerId and auxDeviceManagerId keys;
	 * the setters fire these, while startup fires the private ones.
	 */
	public static final String PROPERTYNAME_MAIN_DM_ID = "mainDMId";
	public static final String PROPERTYNAME_AUX_DM_ID = "auxDMId";

	public static boolean isRunningAsTools() {
		return runningAsTools;
	}

	public static void setRunningAsTools(boolean newValue) {
		runningAsTools = newValue;
	}

	/**
	 * Creates a new instance of the class.
	 */
	private DeviceManagerFactory() {
		// Go through the entire list of device managers and install each one
		Iterator iter = DeviceMap.getAllKnownDeviceManagers().iterator();
		// Every known manager is installed once here, whether or not it ends up being selected as
		// main or auxiliary.
		while (iter.hasNext()) {
			DeviceManager theManager = (DeviceManager) iter.next();
			theManager.manager_install();
		}
	}

	/**
	 * Factory. Creates the object instance if it isn't already created and
	 * returns it. This constructor is private, which is why this exists. If
	 * someone wants an instance, it is made if need be.
	 * 
	 * @return The single DeviceManagerFactory object.
	 */
	public static synchronized DeviceManagerFactory getInstance() {
		// The lock on getInstance keeps two threads from both constructing the factory and
		// installing every manager twice.
		if (instance == null) {
			instance = new DeviceManagerFactory();
		}
		return instance;
	}

	/**
	 * Gets the instance of the main device manager, or null if one hasn't yet
	 * been created.
	 * 
	 * @return The main device manager, or null if there isn't one available.
	 */
	public DeviceManager getMainDeviceManager() {
		return mainDM;
	}

	/**
	 * Gets the instance of the auxilliary device manager, or null if one hasn't
	 * yet been created.
	 * 
	 * @return The auxiliary device manager, or null if there isn't one
	 *         available.
	 */
	public DeviceManager getAuxDeviceManager() {
		return auxDM;
	}

	/**
	 * Gets the active device manager that supports the device ID. An ID could
	 * be something returned from a device as a model ID or a simply an ID
	 * indicating general type like the gray box.
	 * 
	 * @param theId
	 *            The device ID to locate.
	 */
	public DeviceManager getActiveDeviceManagerForDevice(int theId) {
		DeviceManager deviceMgr = null;

		// Is the main installed device manager capable of servicing this
		// request?
		if (mainDM != null && mainDM.supportsDeviceId(theId)) {
			deviceMgr = mainDM;
		}

		// If not, then try the next device manager.
		else if (auxDM != null && auxDM.supportsDeviceId(theId)) {
			deviceMgr = auxDM;
		}
		return deviceMgr;
	}

	/**
	 * Starts the main and auxiliary device managers using the restored
	 * settings.
	 */
	public void startUp() {

		// Start the main device manager thread.
		startupMainDeviceManager();

		// Start the aux device manager thread.
		startupAuxDeviceManagerId();
	}

	/**
	 * Starts up an instance of the main device manager if one is not already
	 * running.
	 */
	private void startupMainDeviceManager() {
		// A second startup is refused so the running threads of an existing manager are never
		// orphaned.
		if (mainDM != null) {
			throw new IllegalStateException(
					"Can not set new device manager while previous exists");
		}
		// restoreFrom must run first; otherwise restorePrefs is null and mainDMId is 0.
		mainDM = restoreDeviceManager(restorePrefs, mainDMId);
		// The main manager is required; an ID that validated to 0 finds no manager and ends up
		// here.
		if (mainDM == null) {
			throw new IllegalArgumentException(
					"Main device manager must be set to non-null instance");
		}
		mainDM.startup();
		// The old value passed is 0, so listeners always see a change even when the same ID is
		// started again.
		firePropertyChange(PROPERTYNAME_MAIN_DEVICE_MANAGER_ID, 0, mainDMId);
		firePropertyChange(PROPERTYNAME_MAIN_DEVICE_MANAGER, null, mainDM);
	}

	/**
	 * Starts up the auxiliary device manager if one is configured.
	 */
	public void startupAuxDeviceManagerId() {
		if (auxDM != null) {
			throw new IllegalStateException(
					"Can not set new device manager while previous exists");
		}
		auxDM = restoreDeviceManager(restorePrefs, auxDMId);
		// An auxiliary manager is optional; an ID of 0 or an unknown ID just leaves auxDM null.
		if (auxDM == null)
			return; // When auxDMId = 0, auxDM will also be null
		auxDM.startup();
		firePropertyChange(PROPERTYNAME_AUX_DEVICE_MANAGER_ID, 0, auxDMId);
		firePropertyChange(PROPERTYNAME_AUX_DEVICE_MANAGER, null, auxDM);
	}

	/**
	 * Restore settings from a user preferences node. This method accepts a
	 * preferences node (typically the root node) within which the related data
	 * will be found.
	 * 
	 * @param prefs
	 *            The preferences to locate connection data from.
	 */
	public void restoreFrom(Preferences prefs) {
		// Only the node is saved here; managers are built from it later in startUp.
		Preferences node = prefs.node("device");
		restorePrefs = node;

		// Get the IDs used to create the device managers.
		mainDMId = validateDeviceManagerId(node.getInt(
				PROPERTYNAME_MAIN_DEVICE_MANAGER_ID,
				DEFAULT_MAIN_DEVICE_MANAGER_ID));
		// The auxiliary ID defaults to 0, meaning none is installed.
		auxDMId = validateDeviceManagerId(node.getInt(
				PROPERTYNAME_AUX_DEVICE_MANAGER_ID, 0));
	}

	/**
	 * Write out settings to a user preferences node. This method accepts a
	 * preferences node (typically the root node) within which the related data
	 * will be stored.
	 * 
	 * @param prefs
	 *            The preferences to store connection data onto.
	 */
	public void storeIn(Preferences prefs) {
		Preferences node = prefs.node("device");

		// Store the component details.
		storeDeviceManager(node, PROPERTYNAME_MAIN_DEVICE_MANAGER_ID, mainDMId,
				mainDM);
		storeDeviceManager(node, PROPERTYNAME_AUX_DEVICE_MANAGER_ID, auxDMId,
				auxDM);
	}

	/**
	 * Stores a device manager's configuration to the given prefs.
	 */
	private void storeDeviceManager(Preferences prefs, String prefsKey,
			int deviceMgrId, DeviceManager devMgr) {
		// Store the ID.
		prefs.putInt(prefsKey, deviceMgrId);

		// Store the settings for the manager.
		if (devMgr != null) {
			// Both managers write their settings under this same device node, each in its own
			// child node.
			devMgr.storeIn(prefs);
		}
	}

	/**
	 * Restores a device manager from the given preferences.
	 * 
	 * @param prefs
	 *            The preferences to restore from.
	 * @param devMgrId
	 *            The device manager ID indicating the type of manager to
	 *            restore.
	 */
	private DeviceManager restoreDeviceManager(Preferences prefs, int devMgrId) {
		// A manager ID that DeviceMap does not know yields null, which callers treat as no
		// manager.
		DeviceManager manager = DeviceMap.getDeviceManagerByManagerId(devMgrId);
		if (manager == null)
			return null;
		manager.restoreFrom(prefs);
		return manager;
	}

	/**
	 * Quick way to check if the given ID if valid. Returns the ID if it exists,
	 * 0 if not.
	 */
	private int validateDeviceManagerId(int managerId) {
		// An unknown ID becomes 0 so that a stale stored ID is treated as none configured.
		if (DeviceMap.getDeviceManagerByManagerId(managerId) != null)
			return managerId;
		else {
			// An ID of zero means none is configured, so it isn't reported.
			if (managerId != 0)
				logger.info("Invalid DeviceManager ID: " + managerId);
			return 0;
		}
	}

	/**
	 * Gets the ID of the main device manager to create.
	 */
	public int getMainDMId() {
		return mainDMId;
	}

	/**
	 * Sets the ID of the main device manager to create.
	 */
	public void setMainDMId(int mainDMId) {
		int old = this.mainDMId;
		// This only changes the stored ID; the running manager is not replaced until the next
		// startup.
		this.mainDMId = mainDMId;
		firePropertyChange(PROPERTYNAME_MAIN_DM_ID, old, mainDMId);
	}

	/**
	 * Gets the ID of the auxiliary device manager to create.
	 */
	public int getAuxDMId() {
		return auxDMId;
	}

	/**
	 * Sets the ID of the auxiliary device manager to create.
	 */
	public void setAuxDMId(int auxDMId) {
		int old = this.auxDMId;
		this.auxDMId = auxDMId;
		firePropertyChange(PROPERTYNAME_AUX_DM_ID, old, auxDMId);
	}

}
