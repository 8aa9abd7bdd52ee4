package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.util.BasicStrings;
import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ResourceLocation;
import com.daldeno.ecmlink.util.ResourceLocator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * central location for operation with uC data
 * 
 */
public class DataManager {
	public static final Integer TYPE_CONSTANT = new Integer(1);
	public static final Integer TYPE_LOCATION = new Integer(2);
	public static final Integer TYPE_DATATYPE = new Integer(3);
	public static final Integer TYPE_DISPLAY = new Integer(4);
	public static final Integer TYPE_CONVERTER = new Integer(5);
	public static final Integer TYPE_ALIAS = new Integer(6);
	private static final String TYPE_NAME_ALIAS = "alias";
	private static final String TYPE_NAME_CONVERTER = "conv";
	private static final String TYPE_NAME_DISPLAY = "disp";
	private static final String TYPE_NAME_LOCATION = "loc";
	private static final String TYPE_NAME_CONSTANT = "const";
	private static final String TYPE_NAME_DATA = "data"; // also known as datatype
	/**
	 * The two maps must be kept in step. Each type is registered in both directions.
	 */
	protected static final Hashtable stringToFileTypeMap = new Hashtable();
	protected static final Hashtable fileTypeToStringMap = new Hashtable();
	static {
		stringToFileTypeMap.put(TYPE_NAME_CONSTANT, TYPE_CONSTANT);
		fileTypeToStringMap.put(TYPE_CONSTANT, TYPE_NAME_CONSTANT);
		stringToFileTypeMap.put(TYPE_NAME_LOCATION, TYPE_LOCATION);
		fileTypeToStringMap.put(TYPE_LOCATION, TYPE_NAME_LOCATION);
		stringToFileTypeMap.put(TYPE_NAME_DISPLAY, TYPE_DISPLAY);
		fileTypeToStringMap.put(TYPE_DISPLAY, TYPE_NAME_DISPLAY);
		stringToFileTypeMap.put(TYPE_NAME_CONVERTER, TYPE_CONVERTER);
		fileTypeToStringMap.put(TYPE_CONVERTER, TYPE_NAME_CONVERTER);
		stringToFileTypeMap.put(TYPE_NAME_ALIAS, TYPE_ALIAS);
		fileTypeToStringMap.put(TYPE_ALIAS, TYPE_NAME_ALIAS);
		stringToFileTypeMap.put(TYPE_NAME_DATA, TYPE_DATATYPE);
		fileTypeToStringMap.put(TYPE_DATATYPE, TYPE_NAME_DATA);
	}
	
	/**
	 * This method translates a file type integer into the string
	 * that represents it in all uses.  Included in this is the keys
	 * used in the key-value files.
	 * @param fileType The integer constant which represents the
	 * file type.
	 * @return The string representation of the file type.
	 */
	public static String getStringNameForType(Integer fileType) {
		return (String) fileTypeToStringMap.get(fileType);
	}
	
	/**
	 * Input the integer value of the file type as used as
	 * internal constants, output the prefix of the key
	 * that all keys of this type have in the file.
	 */
	public static String getKeyPrefixForType(Integer fileType) {
		// For example, TYPE_LOCATION gives "loc.".
		return getStringNameForType(fileType) + ".";
	}
	
	/**
	 * Prefix used to identify raw version of location records.
	 */
	public static final String RAW_NAME_PREFIX = "_raw_";
	
	/**
	 * Directory name used for user-defined data files and the data preferences node
	 */
	private static final String DATA_DIRECTORY_NAME = "data";
	
	/**
	 * Collection of all device adapters
	 */
	private static Collection allKnownAdapters = new ArrayList();
	
	/**
	 * Locations are global at this level.  They are grouped here by
	 * the device Id.
	 */
	private static HashMap locationsByDeviceId = new HashMap(); // Value will be a collection
	
	/**
	 * Location aliases are also global.  The valid aliases are grouped by
	 * groupID here.
	 */
	private static HashMap locationAliasesByGroupID = new HashMap();
	
	/**
	 * Display records are stored in a simple map by key (key of the data type)
	 */
	private static HashMap displayRecordsByKey = new HashMap();
	
	/**
	 * Converter records are stored in a simple map by key (key of the data type)
	 */
	private static HashMap converterRecordsByKey = new HashMap();
	private static HashMap rawConverterRecordsByKey = new HashMap(); // Converter records for raw locations
	private static HashMap rawDisplayRecordsByKey = new HashMap();   // Display records for raw locations.
	
	/**
	 * Map of alias candidates
	 */
	private static Map aliasCandidatesMap = new HashMap();
	
	/**
	 * Logging
	 */
	private static final Logger logger = Logger.getLogger(DataManager.class.getName());
	/**
	 * Log levels are sampled once when the class loads. Later level changes do not affect these
	 * guarded messages.
	 */
	private static final boolean fineLoggingOn = logger.isLoggable(Level.FINE);
	private static final boolean finestLoggingOn = logger.isLoggable(Level.FINEST);

	public static final String ALIAS_KEY_PREFIX = "alias.";
	public static final int ALIAS_KEYPARTS_INDEX_LOCNAME = 1;
	public static final int ALIAS_KEYPARTS_INDEX_DEVID = 2;
	public static final int ALIAS_KEYPARTS_INDEX_SERIALNUM = 3;
	public static final int ALIAS_KEYPARTS_INDEX_PARMNAME = 4;
	public static final String ALIAS_PARMNAME_ALIAS_NAME = "aliasname";
	public static final String ALIAS_PARMNAME_GROUP_ID = "groupid";
	public static final String ALIAS_PARMNAME_DISPLAY_NAME = "displayname";
	public static final String ALIAS_PARMNAME_DESC = "desc";
	
	/**
	 * Set once initialize() has run.  initialize() loads the constants, locations,
	 * data types, converters, and display records from the files, resolves the constants
	 * and copies, and creates the location records in memory.  Thus, the initial call to
	 * initialize will take longer than subsequent calls so if possible, call on an
	 * idle thread when the program first starts up.
	 * 
	 * Subsequent calls to initialize do nothing - it is a one-time event.
	 */
	private static boolean initialized = false;
	
	public static DataAdapter getAdapterByArea(String areaName) {
		initialize();
		for (Iterator iter = allKnownAdapters.iterator();iter.hasNext();) {
			DataAdapter adapter = (DataAdapter) iter.next();
			if (adapter.getDeviceAreaName().equalsIgnoreCase(areaName)) {
				return adapter;
			}
		}
		return null;
	}
	
	public synchronized static void addKnownDataAdapter(DataAdapter adapter) {
		// The same adapter is never added twice.
		if (!allKnownAdapters.contains(adapter)) {
			allKnownAdapters.add(adapter);
		}
	}
	
	public static Collection getAllKnownAdapters() {
		initialize();
		return Collections.unmodifiableCollection(allKnownAdapters);
	}
	
	public static LocationTOC createCompleteTOC(int driverID, int serialNumber, int fwid) {
		ArrayList entries = new ArrayList();
		int locationDeviceID = getLocationDeviceId(driverID);
		Collection localLocations = getLocationsForRawDeviceId(driverID, fwid);
		List localAliases = getAliasAssignments(driverID, serialNumber);
		for (Iterator iter = localLocations.iterator(); iter.hasNext();) {
			Location deviceLoc = (Location) iter.next();
			Location aliasLoc = null;
			// The first assignment whose device location equals this location is used. Locations
			// without an assignment get a null alias entry.
			AliasAssignment aliasAssign = findAssignmentOfLocation(localAliases, deviceLoc);
			if (aliasAssign != null) {
				aliasLoc = new Location(deviceLoc, aliasAssign.getFinalAlias());
			}
			entries.add(new LocationTOCEntry(deviceLoc, aliasLoc, false));
		}
		return new LocationTOC(locationDeviceID, entries);
	}
	
	public static Location getLocationByName(int driverID, String name) {
		// Initialize all the catalog/db read stuff
		initialize();
		int devID = getLocationDeviceId(driverID);

		Collection devLocs = (Collection) locationsByDeviceId.get(new Integer(devID));
		if (devLocs == null) {
			return null;
		}
		
		// Finally, search the valid list for a location that matches the name
		for (Iterator i = devLocs.iterator(); i.hasNext();) {
			Location test = (Location) i.next();
			if (test.getAssignedName().equalsIgnoreCase(name))
				return test;
		}
		
		return null;
	}

	public static Location getLocationByAddress(int driverID, int address, int fwid) {
		initialize();
		int devID = getLocationDeviceId(driverID);

		// Finally, search the valid list for any locations at the specified
		// address.  For now we ignore the possibility of bits.
		Collection devLocs = (Collection) locationsByDeviceId.get(new Integer(devID));
		if (devLocs == null) {
			return null;
		}
		Iterator i = devLocs.iterator();
		while (i.hasNext()) {
			Location test = (Location) i.next();
			// A fwid of -1 means any firmware revision. Otherwise the location's min..max fwid
			// range must include fwid, both ends counted. The first match in load order is
			// returned.
			if (test.getAddress() == address && ( fwid==-1 || test.getMinFwid() <= fwid && test.getMaxFwid() >= fwid) ) {
				return test;
			}
		}
		
		return null;
	}
		
	private static Collection getLocationsForRawDeviceId(int driverID, int fwid) {
		initialize();
		int devID = getLocationDeviceId(driverID);
			
		// Finally, grab the list of locations for the device ID.
		Collection devLocsAllFw = (Collection) locationsByDeviceId.get(new Integer(devID));
		if (devLocsAllFw == null) {
			return Collections.EMPTY_LIST;
		}
		
		Collection devLocs;
		// For fwid -1 the stored list is returned read-only rather than copied. Otherwise a new
		// filtered list is built.
		if (fwid == -1) {
			devLocs = Collections.unmodifiableCollection(devLocsAllFw);
		}
		else {
			// Remove locations from list that don't apply to this firmware
			devLocs = new ArrayList(devLocsAllFw.size());
			for (Iterator iter = devLocsAllFw.iterator(); iter.hasNext();) {
				Location currLoc = (Location) iter.next();
				if (currLoc.getMinFwid() <= fwid && currLoc.getMaxFwid() >= fwid) {
					devLocs.add(currLoc);
				}
			}
		}
		return devLocs;
	}
	
	/**
	 * Find the device location list to use for the specified raw device ID
	 * value.  Locations are stored by their source device ID, and some device
	 * IDs may redirect to another source file for the location list.
	 * 
	 * @param driverID Raw device ID used by the ECM driver.
	 * @return The device ID to use when searching for
	 * locations associated with the specified driver.
	 */
	private static int getLocationDeviceId(int driverID) {
		// First, check to see if we redirect another device ID for the location list.
		int devID = 0;
		Iterator i = allKnownAdapters.iterator();
		// The first adapter that supports the driver ID decides the location device ID. If no
		// adapter claims it, the result is 0.
		while (devID == 0 && i.hasNext()) {
			DataAdapter adapter = (DataAdapter) i.next();
			if (adapter.supportsDeviceId(driverID)) {
				devID = adapter.getLocationDeviceId(driverID);
			}
		}
		return devID;
	}
		
	public static Collection getLocationAliases(String groupID) {
		initialize();
		Collection coll = (Collection) locationAliasesByGroupID.get(groupID);
		if (coll == null) {
			return Collections.EMPTY_LIST;
		} else {
			return Collections.unmodifiableCollection(coll);
		}
	}

	public static LocationAlias getLocationAlias(String groupNID, String aliasName) {
		// Grab the valid aliases list for the group ID.
		Collection validAliases = getLocationAliases(groupNID);
		if (validAliases == null) {
			return null;
		}

		// Search the valid list for a location that matches the name
		for (Iterator i = validAliases.iterator(); i.hasNext();) {
			LocationAlias test = (LocationAlias) i.next();
			if (test.getAssignedName().equalsIgnoreCase(aliasName))
				return test;
		}
		
		return null;
	}

	
	public static Collection getConverterRecords() {
		initialize();
		return Collections.unmodifiableCollection(converterRecordsByKey.values());
	}
	
	public static Collection getDisplayRecords() {
		initialize();
		return Collections.unmodifiableCollection(displayRecordsByKey.values());
	}
	
	public static ConverterRecord getConverterRecord(String dataType) {
		// Initialize all the catalog/db read stuff
		initialize();
		
		ConverterRecord cvtRec = (ConverterRecord) converterRecordsByKey.get(dataType);
		if (cvtRec == null) {
			cvtRec = (ConverterRecord) rawConverterRecordsByKey.get(dataType);
		}
		
		// If calling for the raw version of an existing data type that
		// doesn't have an explicitly specified converter, set up a default
		// raw converter and return that for it.
		if (cvtRec == null) {
			// A converter for a raw key is built from its data type. For example,
			// "conv.abc._raw_speed" becomes a ConverterRecord for "data.abc.speed", and it is
			// cached so later calls return the same object.
			int lastDotIdx = dataType.indexOf(RAW_NAME_PREFIX);
			if (lastDotIdx != -1) {
				String[] dotParts = BasicStrings.dotSplit(dataType);
				// Only three-part keys whose last part is a raw name are handled
				if (dotParts.length == 3 && dotParts[2].startsWith(RAW_NAME_PREFIX)) {
					dotParts[0] = TYPE_NAME_DATA;
					dotParts[2] = dotParts[2].substring(RAW_NAME_PREFIX.length());
					cvtRec = new ConverterRecord(BasicStrings.dotMergeFirst(dotParts, dotParts.length));
					rawConverterRecordsByKey.put(dataType, cvtRec);
				}
			}
		}
		
		return cvtRec;
	}
	
	public static DisplayRecord getDisplayRecordByDataType(String dataType) {
		initialize();
		if (dataType.startsWith(TYPE_NAME_DATA)) {
			// A data type key is turned into its display key. For example, "data.x.y" becomes
			// "disp.x.y". Keys with any other prefix are looked up as given.
			dataType = TYPE_NAME_DISPLAY + dataType.substring(TYPE_NAME_DATA.length());
		}
		return _getDisplayRecord(dataType);
	}
	
	/*
	 * This is the private retrieval method that gets the record without
	 * checking to see if there is a data type conversion required..
	 */
	private static final DisplayRecord _getDisplayRecord(String dispRecKey) {
		DisplayRecord dispRec = (DisplayRecord) displayRecordsByKey.get(dispRecKey);
		if (dispRec == null) {
			dispRec = (DisplayRecord) rawDisplayRecordsByKey.get(dispRecKey);
		}
		// If calling for the raw version of an existing data type that
		// doesn't have an explicitly specified display record, set up a default
		// raw display record and return that for it.
		if (dispRec == null) {
			int lastDotIdx = dispRecKey.indexOf(RAW_NAME_PREFIX);
			if (lastDotIdx != -1) {
				String[] dotParts = BasicStrings.dotSplit(dispRecKey);
				// Only three-part keys whose last part is a raw name are handled
				if (dotParts.length == 3 && dotParts[2].startsWith(RAW_NAME_PREFIX)) {
					// Raw display records are created once and cached in rawDisplayRecordsByKey.
					dispRec = createRawLocationRecord(dispRecKey);
					rawDisplayRecordsByKey.put(dispRecKey, dispRec);
				}
			}
		}
		return dispRec;
	}
	
	private static final DisplayRecord createRawLocationRecord(String recordKey) {
		DisplayRecord retRec = null;
		String[] dotParts = BasicStrings.dotSplit(recordKey);
		dotParts[0] = TYPE_NAME_DATA;
		dotParts[2] = dotParts[2].substring(RAW_NAME_PREFIX.length());
		String dataType = BasicStrings.dotMergeFirst(dotParts, dotParts.length);
		for (Iterator iter1 = locationsByDeviceId.values().iterator();retRec==null && iter1.hasNext();) {
			Collection testLocs = (Collection) iter1.next();
			for (Iterator iter = testLocs.iterator();retRec == null && iter.hasNext();) {
				Location curr = (Location) iter.next();
				if (curr.getDataType().equals(dataType)) {
					// The range is the full unsigned span of the location's size in bits. A size
					// of 8 gives 0..255 (2^8 - 1), and the first matching location across all
					// devices wins.
					retRec = new DisplayRecord(recordKey, curr.getDisplayName(),
						0, (float) Math.pow(2, (double) curr.getSize()) - 1.0f,
						"raw", 0);
				}
			}
		}
		
		// If no match found.  Try and match against the well known 5 volt bucket and
		// see if we can use that.
		if (retRec == null) {
			// If no location has this data type, aliases in the "5v" group are tried, with a 0..5
			// volt range shown to two decimals.
			for (Iterator iter = getLocationAliases("5v").iterator(); retRec == null && iter.hasNext();) {
				LocationAlias currLoc = (LocationAlias) iter.next();
				if (currLoc.getDataType().equals(dataType)) {
					retRec = new DisplayRecord(recordKey, currLoc.getDisplayName(),
						0, (float) 5.0f,
						"v", 2);
				}
			}
		}
			
		// If still no match, just doggone figure out a default one and include it anyway.
		if (retRec == null) {
			// The last fallback always yields a record, named by the raw part of the key, with a
			// 0..256 range.
			retRec = new DisplayRecord(recordKey, dotParts[2],
				0, (float) 256.0f,
				"raw", 0);
		}

		return retRec;
	}
		
	public static List getAliasCandidates(int driverID) {
		initialize();
		int devID = getLocationDeviceId(driverID);			
		List list = (List) aliasCandidatesMap.get(new Integer(devID));
		if (list == null) {
			list = Collections.EMPTY_LIST;
		}
		return Collections.unmodifiableList(list);
	}

	public synchronized static List getAliasAssignments(int driverID, int serialNumber) {
		List result = new ArrayList();
		int devID = getLocationDeviceId(driverID);
		Preferences dataPrefsNode = getDataPrefsNode();
		// Alias keys have the form alias.<location>.<devID>.<serial>.<parm>, and each parm is
		// stored under its own key.
		List keys = getAliasKeysForDevice(Integer.toString(devID), Integer.toString(serialNumber));
		for (Iterator iter=keys.iterator();iter.hasNext();) {
			String currDottedKey = (String) iter.next();
			String[] currKeyParts = BasicStrings.dotSplit(currDottedKey);

			Location deviceLocation = getLocationByName(devID, currKeyParts[ALIAS_KEYPARTS_INDEX_LOCNAME]);
			if (deviceLocation == null) {
				logger.warning("Found invalid location name '" + currKeyParts[ALIAS_KEYPARTS_INDEX_LOCNAME]
					+ "' in key '" + currDottedKey + "'");
				// Stored entries that no longer match a known location, have no value, or name an
				// unknown alias are deleted from preferences while being read.
				dataPrefsNode.remove(currDottedKey);
				continue;
			}
			
			// Only the aliasname key creates an assignment. The group ID, display name and
			// description are read next to it through the shared key start.
			if (!ALIAS_PARMNAME_ALIAS_NAME.equalsIgnoreCase(
				currKeyParts[ALIAS_KEYPARTS_INDEX_PARMNAME])) {
				continue;
			}
			
			// All but the last key part form the shared start. For example,
			// "alias.LOC.12.345.aliasname" gives "alias.LOC.12.345".
			String nameStart = BasicStrings.dotMergeFirst(currKeyParts, currKeyParts.length - 1);
			
			String alias = dataPrefsNode.get(currDottedKey, null);
			if (alias == null) {
				logger.warning("Got null value for key '" + currDottedKey + "'");
				dataPrefsNode.remove(currDottedKey);
				continue;
			}
			
			String aliasGroupID = dataPrefsNode.get(nameStart + "." +
					ALIAS_PARMNAME_GROUP_ID, "5v");
			LocationAlias locAlias = getLocationAlias(aliasGroupID, alias);
			if (locAlias == null) {
				logger.warning("Failed to find alias named '" + alias + "' in group '" +
						aliasGroupID + "'");
				dataPrefsNode.remove(currDottedKey);
				continue;
			}
			
			// Empty overrides are treated as null, that is, as not overridden.
			String displayName = BasicStrings.nullIfEmpty(dataPrefsNode.get(
					nameStart + "." + ALIAS_PARMNAME_DISPLAY_NAME, null));
			String desc = BasicStrings.nullIfEmpty(dataPrefsNode.get(
					nameStart + "." + ALIAS_PARMNAME_DESC, null));
			result.add(new AliasAssignment(devID, serialNumber, deviceLocation,
				locAlias, displayName, desc));
		}
		return result;
	}
	
	public static void setAliasAssignments(int driverID, int serialNumber, List aliases) {
		int devID = getLocationDeviceId(driverID);
		synchronized (DataManager.class) {
			Preferences dataPrefsNode = getDataPrefsNode();
			// First thing, just delete all existing entries for the assignments
			// defined for the device (if any).
			String devIDString = Integer.toString(devID);
			String serialString = Integer.toString(serialNumber);
			List keys = getAliasKeysForDevice(devIDString, serialString);
			for (Iterator iter=keys.iterator();iter.hasNext();) {
				String key = (String) iter.next();
				dataPrefsNode.remove(key);
			}
			for (Iterator iter=aliases.iterator();iter.hasNext();) {
				AliasAssignment assign = (AliasAssignment) iter.next();
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Processing new assignment, " + assign.toString());
				}
				try {
					// Note that we always record the group ID and alias name separately,
					// even though they are only allowed to match those defined in the
					// data files.
					String dataNameStart = ALIAS_KEY_PREFIX + assign.getLocationAssignedName()
						+ "." + devIDString + "." + serialString;
					dataPrefsNode.put(dataNameStart + "." + ALIAS_PARMNAME_ALIAS_NAME,
						assign.getAlias().getAssignedName());
					dataPrefsNode.put(dataNameStart + "." + ALIAS_PARMNAME_GROUP_ID,
						assign.getAlias().getGroupID());
					// Display name and description overrides are written only when they are set.
					// Leaving them out is what getAliasAssignments() reads back as null.
					if (!BasicStrings.isNullOrEmpty(assign.getDisplayNameOverride())) {
						dataPrefsNode.put(dataNameStart + "." + ALIAS_PARMNAME_DISPLAY_NAME,
							assign.getDisplayNameOverride());
					}
					if (!BasicStrings.isNullOrEmpty(assign.getDescriptionOverride())) {
						dataPrefsNode.put(dataNameStart + "." + ALIAS_PARMNAME_DESC,
							assign.getDescriptionOverride());
					}
				}
				catch (Exception e) {
					// An assignment that fails to save is removed from the caller's list, so
					// adapters are never told about it.
					iter.remove();
					logger.log(Level.WARNING, "Failed to record alias assignment!", e);
				}
			}
		}
		
		// Always notify adapters, even if no assignments.
		for (Iterator iter = getAllKnownAdapters().iterator(); iter.hasNext();) {
			DataAdapter adapter = (DataAdapter) iter.next();
			adapter.newAliasAssignments(devID, serialNumber, Collections.unmodifiableList(aliases));
		}
	}
	
	public static AliasAssignment findAssignmentOfLocation(List assignments, Location location) {
		AliasAssignment result = null;
		for (Iterator iter=assignments.iterator();iter.hasNext();) {
			AliasAssignment curr = (AliasAssignment) iter.next();
			if (curr.getDeviceLocation().equals(location)) {
				result = curr;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Will return the stored data key values for the aliases of the specified
	 * device and serial number.
	 */
	private static List getAliasKeysForDevice(String devIDString, String serialString) {
		Preferences dataPrefsNode = getDataPrefsNode();
		List matchedKeys = new ArrayList();
		try {
			List aliasedKeys = ListUtil.getAllPrefix(dataPrefsNode.keys(), ALIAS_KEY_PREFIX);
			for (Iterator iter = aliasedKeys.iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				String[] keyParts = BasicStrings.dotSplit(key);
				// Any alias key that does not split into exactly five parts is deleted from
				// preferences as invalid.
				if (keyParts.length != 5) {
					logger.warning("Found invalid alias key '" + key + "' in user preferences");
					dataPrefsNode.remove(key);
					continue;
				}
				if (devIDString.equals(keyParts[ALIAS_KEYPARTS_INDEX_DEVID]) &&
					serialString.equals(keyParts[ALIAS_KEYPARTS_INDEX_SERIALNUM])) {
					matchedKeys.add(key);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Failed to query alias assignments", e);
		}
		return matchedKeys;
	}
	
	private static Preferences prefsNode = null;
	public synchronized static Preferences getDataPrefsNode() {
		// The node is created lazily. Once it exists, setApplicationPreferencesNode() has no
		// effect.
		if (prefsNode == null) {
			prefsNode = Preferences.userRoot().node("daldeno/ecmlink/" + DATA_DIRECTORY_NAME);
		}
		return prefsNode;
	}
	
	public synchronized static void setApplicationPreferencesNode(Preferences node) {
		// This only takes effect if called before the first getDataPrefsNode(). The data node is
		// the "data" child of the given node.
		if (prefsNode == null) {
			prefsNode = node.node(DATA_DIRECTORY_NAME);
		}
	}
	
	public synchronized static void initialize() {
		if (initialized) {
			return;
		}
		// The flag is set before any loading, so calls made while loading is under way (for
		// example an adapter calling back into getAllKnownAdapters()) return at once instead of
		// recursing, and a run that fails part way is never repeated.
		initialized = true;
		long fromStartMS = System.currentTimeMillis();
		logger.fine("Initialization started");
		
		// Add the system ECM Link data adatpers.
		allKnownAdapters.add(new SystemDataAdapter());
		allKnownAdapters.add(new UserDataAdapter());
		
		// Locate all resource files in the system that hold the data file definitions
		// for each device.  This is done using the DataAdapters on devices of each type.
		logger.fine("(1) Loading configuration files for installed device adapters.");
		// SystemDataAdapter and UserDataAdapter are added first, so their files are parsed before
		// those of any adapter registered through addKnownDataAdapter().
		for (Iterator iter = allKnownAdapters.iterator(); iter.hasNext();) {
			DataAdapter adapter = (DataAdapter) iter.next();
			List bundles = null;
			try {
				bundles = findNamedBundles(adapter);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Failed to list resource files in the " +
					adapter.getDeviceFullName() + " ('" + adapter.getDeviceAreaName() + "') area!", e);
				continue;
			}
			
			for (Iterator i = bundles.iterator(); i.hasNext();) {
				NamedBundle entry = (NamedBundle) i.next();
				logger.fine("Processing " + entry.bundleName);
				try {
					DataFile dataFile = DataFile.parseBundle(entry.bundle, entry.bundleName);
					// A file counts as failed if parsing returns null, the adapter rejects it, or
					// systemParse() fails. Each failure is only logged, and loading goes on with
					// the next bundle.
					if (dataFile == null || !adapter.parseDeviceFile(dataFile) ||
						!dataFile.systemParse()) {
						logger.warning("Failed to load '" + entry.bundleName + 
							"' configuration file in the " + adapter.getDeviceFullName() + 
							" ('" + adapter.getDeviceAreaName() + "') area!");
					}
				} catch (Exception e) {
					logger.log(Level.WARNING, "Failed to load '" + entry.bundleName + 
						"' configuration file in the " + adapter.getDeviceFullName() + 
						" ('" + adapter.getDeviceAreaName() + "') area!", e);
				}
			}
		}
		long fromLoadDone = System.currentTimeMillis();
		if (fineLoggingOn) logger.fine("Finished loading configuration files for all installed device adapters." +
				"  Time from (1) above = " + (fromLoadDone - fromStartMS) + "ms");
		
		try {
			// Find all constants in the key-value bundles
			resolveConstants();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to resolve constants!", e);
		}

		try {
			// Overlap any data that is specified to copy another record.  Do this
			// after constants are resolved.
			resolveConverterCopies();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to resolve converter copies!", e);
		}
		long fromConstRes = System.currentTimeMillis();
		if (fineLoggingOn) logger.fine("Constants and copy resolved.  Time from (1) above = "
				+ (fromConstRes - fromStartMS) + "ms");
		
		// Create runtime java data objects from the key-value bundles
		createDatabaseObjects(TYPE_LOCATION);
		createDatabaseObjects(TYPE_ALIAS);
		createDatabaseObjects(TYPE_DISPLAY);
		createDatabaseObjects(TYPE_CONVERTER);
		
		// After all objects are created, give the adapters a chance to install
		// alias candidates for locations.
		for (Iterator iter = allKnownAdapters.iterator(); iter.hasNext();) {
			DataAdapter adapter = (DataAdapter) iter.next();
			adapter.installAliasCandidates(aliasCandidatesMap);
		}
	}
	
	private static List findNamedBundles(DataAdapter adapter) 
		throws ClassNotFoundException, IOException {
		logger.fine("Loading " + adapter.getDeviceFullName() + " configuration files");

		List bundles = new ArrayList();
		if (adapter instanceof UserDataAdapter) {
			// If this is the user data adapter then we must handle it specially and
			// not use the default resource bundle logic, since that queries the
			// ClassLoader and can't do what we want for a file system.
			String directoryName = FilenameModel.buildUserResourcesPath() + File.separator +
				DataManager.DATA_DIRECTORY_NAME;
			File dirFile = new File(directoryName);
			// A missing user data directory is not an error; no bundles are added in that case.
			if (dirFile.exists() && dirFile.isDirectory()) {
				Collection bundleNames = FileUtils.listResourceProperties(directoryName);
				for (Iterator i = bundleNames.iterator(); i.hasNext();) {
					String bundleName = (String) i.next();
					String fileName = directoryName + File.separator + bundleName + ".properties";
					try {
						BufferedInputStream bundleStream = new BufferedInputStream(
							new FileInputStream(fileName));
						PropertyResourceBundle propertyBundle = new PropertyResourceBundle(
							bundleStream);
						bundles.add(new NamedBundle(fileName, propertyBundle));
						bundleStream.close();
					}
					catch (Exception e) {
						logger.log(Level.WARNING, "Failed to load '" + fileName + "'.  Ignoring.", e);
						continue;
					}
				}
			}
			// Otherwise don't add anything to the list of bundles.
		}
		else {
			String pkgName = adapter.getDeviceDefinitionPackageName();
			ResourceLocator fmLocator = new ResourceLocator(
				new String[] {pkgName}, ".properties");
			List resources = fmLocator.getAllResourceLocations();
			for (Iterator i = resources.iterator(); i.hasNext();) {
				ResourceLocation loc = (ResourceLocation) i.next();
				String bundleName = loc.getResourceName();
				try {
					ResourceBundle bundle = ResourceBundle.getBundle(bundleName,
	                Locale.getDefault(), Thread.currentThread().getContextClassLoader());
					bundles.add(new NamedBundle(bundleName, bundle));
				}
				catch (Exception e) {
					logger.log(Level.WARNING, "'" + bundleName + "' failed to load.  Ignoring.", e);
					continue;
				}
			}
		}
		return bundles;
	}
	
	private static void createDatabaseObjects(Integer type) {
		boolean isLoc = TYPE_LOCATION.equals(type);
		boolean isAlias = TYPE_ALIAS.equals(type);
		// Only the four record types listed here are built. Each node is removed from the tree
		// before conversion, so a node that fails to convert is logged and lost.
		boolean isConv = TYPE_CONVERTER.equals(type);
		boolean isDisp = TYPE_DISPLAY.equals(type);
		for (Iterator i = DataObject.nodeKeysWithPrefix(getKeyPrefixForType(type)).iterator();i.hasNext();) {
			String objKey = (String) i.next();
			if (finestLoggingOn) logger.finest("Instantiating " + objKey);
			DataObject obj = DataObject.removeObjectNode(objKey);
			try {
				if (isLoc) {
					addLocation(new Location(obj));
				}
				else if (isAlias) {
					addLocationAlias(new LocationAlias(obj));
				}
				else if (isDisp) {
					addDisplayRecord(new DisplayRecord(obj));
				}
				else if (isConv) {
					addConverterRecord(new ConverterRecord(obj));
				}
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "Failed to create record " + objKey, e);
			}
		}
	}
	
	private static void addLocation(Location loc) {
		// Locations are grouped under their own device ID, and a list is created the first time an
		// ID is seen.
		Integer key = new Integer(loc.getDeviceId());
		Collection devLocs = (Collection) locationsByDeviceId.get(key);
		if (devLocs == null) {
			devLocs = new ArrayList();
			locationsByDeviceId.put(key, devLocs);
		}
		devLocs.add(loc);
	}
		
	private static void addLocationAlias(LocationAlias aliasLoc) {
		String groupID = aliasLoc.getGroupID();
		Collection devAliases = (Collection) locationAliasesByGroupID.get(groupID);
		if (devAliases == null) {
			devAliases = new ArrayList();
			locationAliasesByGroupID.put(groupID, devAliases);
		}
		
		devAliases.add(aliasLoc);
	}
	
	private static void addDisplayRecord(DisplayRecord dispRec) {
		// A later record with the same key replaces an earlier one.
		displayRecordsByKey.put(dispRec.getKey(), dispRec);
	}
	
	private static void addConverterRecord(ConverterRecord convRec) {
		converterRecordsByKey.put(convRec.getKey(), convRec);
	}
	
	private static void resolveConverterCopies() {
		// Idea is to get a list of each of the converters that have a copy
		// field, then for each of those copy over any other fields that 
		// aren't defined in the target to the target and then remove the copy
		// field.
		Collection cvtsWithCopies = new ArrayList();
		for (Iterator i = DataObject.nodeKeysWithPrefix(getKeyPrefixForType(TYPE_CONVERTER)).iterator();
				i.hasNext();) {
			String key = (String) i.next();
			DataObject convTarget = DataObject.getObjectNode(key);
			if (convTarget.keySet().contains("copy")) {
				String source = (String) convTarget.remove("copy");
				// The copy source is named relative to the target's own key. For example, target
				// "conv.a.b" with copy=c reads from "conv.a.c".
				String fullSourcePath = key.substring(0, key.lastIndexOf('.') + 1) + source;
				DataObject convSource = DataObject.getObjectNode(fullSourcePath);
				if (convSource == null) {
					logger.warning("Failed to find '" + fullSourcePath + "' for copy defined " +
							"in '" + key + "'.");
					// A target whose copy source is missing is dropped completely, so no converter
					// record is created for it.
					DataObject.removeObjectNode(key);
					continue;
				}
				if (finestLoggingOn) logger.finest("Copying properties from '" + fullSourcePath +
						"' to '" + key + "'");
				// Only fields the target does not define itself are taken from the source. The
				// "copy" field has already been removed above.
				convTarget.copyUndefinedFrom(convSource);
				cvtsWithCopies.add(fullSourcePath);
			}
		}
		
		// Now, remove each of the converters that are used as a source of
		// copies as they have now served their potential purpose.
		for (Iterator i = cvtsWithCopies.iterator();i.hasNext();) {
			String source = (String) i.next();
			if (finestLoggingOn) logger.finest("Done with and now removing copy source '" +
					source + "'");
			DataObject.removeObjectNode(source);
		}
	}

	private static void resolveConstants() {
		Map constants = generateConstantsMap();
		String constNamePrefix = getKeyPrefixForType(TYPE_CONSTANT);
		
		// Now iterate over all records in the object node tree and resolve the constants.
		for (Iterator topIt = DataObject.objectItr();topIt.hasNext();) {
			DataObject topObj = (DataObject) topIt.next();
			
			// Now iterate over all parameters in the node and replace the constants
			for (Iterator keysIt = topObj.keySet().iterator();keysIt.hasNext();) {
				String key = (String) keysIt.next();
				String value = topObj.getString(key);
				// Values with no "const." text are left untouched. A value still holding the
				// prefix after substitution is logged at INFO and stored anyway.
				if (value.indexOf(constNamePrefix) != -1) {
					String newValue = BasicStrings.replaceAll(value, constants);
					if (newValue.indexOf(constNamePrefix) != -1) {
						// Some constant reference could not be replaced, possibly
						// because of a typo or misspelling.
						logger.log(Level.INFO, "Possibly missing a constant definition in "
							+ topObj.getNodeKey() + ", key=" + key + ", value=" + value);
					}
					// Replace value in the input object.
					topObj.put(key, newValue);
					if (finestLoggingOn) logger.log(Level.FINEST, "Replaced constants oldValue='" +
							value + "', newValue='" + newValue + "'");
				}
			}
		}
		// The map is needed only during substitution and is emptied afterwards.
		constants.clear();
	}
	
	private static Map generateConstantsMap() {
		HashMap results = new HashMap();
		// First step is to generate a map of all constants and their correct value.
		String prefix = getKeyPrefixForType(TYPE_CONSTANT);
		for (Iterator i = DataObject.nodeKeysWithPrefix(prefix).iterator();i.hasNext();) {
			String constRecKey = (String) i.next();
			// We want to remove this as soon as we find it because we don't want it inserting
			// itself into its own definition.
			String currentValue = (String) DataObject.removeObjectNode(constRecKey).getString(
					"value");
			if (finestLoggingOn) logger.log(Level.FINEST, "Recording constant '" +
					constRecKey + "' = '" + currentValue + "'");
			results.put(constRecKey, currentValue);
		}
		return results;
	}
	
	private static class NamedBundle {
		final String bundleName;
		final ResourceBundle bundle;
		NamedBundle(String bundleName, ResourceBundle bundle) {
			this.bundleName = bundleName;
			this.bundle = bundle;
		}
	}
}
