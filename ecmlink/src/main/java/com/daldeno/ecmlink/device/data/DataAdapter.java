package com.daldeno.ecmlink.device.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An interface for plugging device-specific data into DataManager.
 * One instance of this is used for each device type.
 */
public abstract class DataAdapter {

	private static final Logger logger = Logger.getLogger(DataAdapter.class.getName());
	// Well-known converter names
	public static final String CONV_CombinedFT = "conv.sys.combinedft";
	// Well-known output types
	public static final String OUTPUTTYPE_RPM = "data.sys.rpm";
	public static final String OUTPUTTYPE_AirPSIA = "data.sys.airpsia";
	public static final String OUTPUTTYPE_LoadFactor = "data.sys.loadfactor";
	public static final String OUTPUTTYPE_SDRatio = "data.sys.sdratio";
	public static final String OUTPUTTYPE_RPMpsiaVE = "data.sys.rpmpsiave";
	public static final String OUTPUTTYPE_SDTempAdj = "data.sys.sdtempadj";
	public static final String OUTPUTTYPE_NoDef = "data.sys.nodef";
	public static final String OUTPUTTYPE_WGSDuty = "data.ecmx.wgsduty";
	public static final String OUTPUTTYPE_WGSGear = "data.ecmx.wgsgear";
	public static final String OUTPUTTYPE_ThrotPos = "data.sys.throtpos";
	
	// Group ids handed to every alias candidate; currently only "5v".
	private static final List validGroupIds = new ArrayList();
	static {
		validGroupIds.add("5v");
	}
	
	/**
	 * @return a human-readable name of the device type this adapter
	 *         knows how to communicate with.
	 */
	public String getDeviceFullName() {
		// Defaults to the short area name; override to give a fuller name.
		return getDeviceAreaName();
	}

	/** @return a brief name of the device type, suitable for use in data definitions.
	 */
	public abstract String getDeviceAreaName();
	
	/**
	 * Install the alias candidates for this device into the given map.
	 */
	protected abstract void installAliasCandidates(Map map);
	
	/**
	 * The device is informing us that it has established communications and
	 * provides its alias assignments.
	 * 
	 * @param deviceId The identifier used to distinguish this device from other devices.
	 * @param serialNumber - the device serial number or version
	 * @param assignments the list of alias assignments
	 */
	protected abstract void newAliasAssignments(int deviceId, int serialNumber, List assignments);
	
	/**
	 * Determine if this adapter should be used for the specific deviceId.
	 * By default this returns false.
	 */
	public boolean supportsDeviceId(int deviceId) { return false; }
	
	/**
	 * Get the location deviceId for this adapter 
	 */
	public int getLocationDeviceId(int deviceId) {
		return deviceId;
	}
	
    /**
     * @return the name of the Java package which contains 'invariant' data
     *         declaration XML files
     */
    public static final String getBaseDefinitionPackageName() {
        // Base definitions live in the definitions subpackage of this class's package.
        return DataAdapter.class.getPackage().getName() + ".definitions";
    }
    
	/**
	 * @return the name of the Java package for Converter classes
	 */
	public String getConverterPackageName() {
		// Resolves to the package of the concrete subclass, not of DataAdapter.
		return getClass().getPackage().getName();
	}
    
	  /**
     * @return the name of the Java package which contains 'revisible' data
     *         declaration XML files
     */ 
    public final String getDeviceDefinitionPackageName() {
        // Device definitions sit in a subpackage named by the area name, under the base
        // definitions package.
        return getBaseDefinitionPackageName() + "." +getDeviceAreaName();
    }
    
    /**
     * Allow optional definition version-specific overrides
     * of the standard adapter's XML files.
     * @param xmlFileName
     * @return same default XML file name, or another name, to override new XML
     *         declarations with old ones.
     */
    public String adjustFileSpec(String xmlFileName) {
        // By default, no override is applied
        return xmlFileName;
    }
    
    /**
     * Allow additional processing of the specifed file for this
     * device adapter.
     * @return true if parsing succeeded, else false
     */
    public boolean parseDeviceFile(DataFile openedFile) {
    	// The default does nothing and reports success.
    	return true;
    }

    // ---------- DataAdapter tools ---------
    
	/**
	 * Tool for use by DataAdapter concrete subclasses
	 * Facilitates building a list of alias candidates.
	 * 
	 * @param deviceId the deviceId we'll use these for
	 * @param candidates a Map to add the device candidates to
	 * @param pairs an array of location name, display name pairs
	 */
	protected static void installAliasCandidates(int deviceId, Map candidates, String[] pairs) {
		List candList = new ArrayList();
		// Pairs are read two at a time: location name then display name, so an odd-length array
		// throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			Location loc = DataManager.getLocationByName(deviceId, pairs[i]);
			String displayName = pairs[i+1];
			// Names with no matching location are logged and skipped rather than failing the whole
			// list.
			if (loc != null) {
				AliasCandidate cand = new AliasCandidate(loc, validGroupIds, displayName);
				candList.add(cand);
			} else {
				logger.warning("Failed to find location named '" + pairs[i] + "' for deviceId " + deviceId);
			}
		}
		// Replaces any earlier candidate list for this deviceId.
		candidates.put(new Integer(deviceId), candList);
	}

}
