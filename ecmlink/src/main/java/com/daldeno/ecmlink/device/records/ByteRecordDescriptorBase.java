/*
 * Loads record descriptors once from properties bundles into a shared static list, then answers
 * which descriptors fit a device, a record set or a group. initDescriptors gathers bundles from
 * the definitions package and lets user files in the user resources records directory replace
 * those with the same resource name. It parses each bundle through parse and keeps a new
 * descriptor only if no accepted one conflicts with it. Group bundles land in allGroups instead.
 * Errors are appended to the static initEx by logInitExceptionText, headed by the current
 * initBaseName; initEx is only created inside initDescriptors. The device and record-set queries
 * return lists whose first element is that error or null.
 */
package com.daldeno.ecmlink.device.records;

import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.util.DescriptiveException;
import com.daldeno.ecmlink.util.FileUtils;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ResourceLocation;
import com.daldeno.ecmlink.util.ResourceLocator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ByteRecordDescriptorBase
{
	/**
	 * Property key constants
	 */
	protected final static String KEY_RECORD_ID = "recordid";
	protected final static String KEY_LISTBOXNAME = "listboxname";
	protected final static String KEY_RECORD_TYPE = "type";

	/**
	 * Record type constants
	 */
	protected final static String VALUE_RECORD_TYPE_TABLE = "table";
	protected final static String VALUE_RECORD_TYPE_LIST = "list";
	protected final static String VALUE_RECORD_TYPE_GROUP = "group";
	protected final static String VALUE_RECORD_TYPE_CODE_BINARY = "binarycode";
	/**
	 * Only a starting value in parse: any type text that matches no constant returns from parse,
	 * so this value never reaches a descriptor.
	 */
	private final static int RECORD_TYPE_UNASSIGNED = -1;
	protected final static int RECORD_TYPE_LIST = 1;
	protected final static int RECORD_TYPE_TABLE = 2;
	protected final static int RECORD_TYPE_GROUP = 3;
	protected final static int RECORD_TYPE_CODE_BINARY = 4;

	/**
	 * Editor resource constants
	 */
	private static final String RECORDS_DIRECTORY_NAME = "records";
	private static final String DEFINITIONS_PACKAGE_NAME = "definitions";

	/**
	 * Default base directory
	 */
	protected static String baseDir = ".";

	protected static boolean coreValuesOnly = false;

	/**
	 * Initializer error accumulator
	 */
	private static String initBaseName;
	/**
	 * prevBaseName is compared by reference with initBaseName, so the "name:" header line is
	 * written once for each run of consecutive errors from the same bundle object.
	 */
	private static String prevBaseName = null;
	private static DescriptiveException initEx;

	/**
	 * Logging
	 */
	private static final Logger logger = Logger.getLogger(ByteRecordDescriptorBase.class.getName());

	/**
	 * Contains descriptors for all records from all device definitions.
	 */
	protected static List allDescriptors;
	/**
	 * allDescriptors staying null marks that loading has not happened yet. allGroups is filled by
	 * parse while group bundles are read, and only findBasicGroupMatches reads it.
	 */
	protected static List allGroups = new ArrayList();

	/**
	 * Member data
	 */
	private final String recordId;
	private final String listBoxName;
	/**
	 * Holds one of the RECORD_TYPE constants; each is*Record method compares against it.
	 */
	private final int recordType;

	/**
	 * Utility methods
	 */
	public String getRecordId()
	{
		return recordId;
	}

	public String getListBoxName()
	{
		return listBoxName;
	}

	public boolean isTableRecord()
	{
		return recordType == RECORD_TYPE_TABLE;
	}

	public boolean isListRecord()
	{
		return recordType == RECORD_TYPE_LIST;
	}

	public boolean isCodeBinaryRecord()
	{
		return recordType == RECORD_TYPE_CODE_BINARY;
	}

	public boolean isGroupRecord()
	{
		return recordType == RECORD_TYPE_GROUP;
	}

	/**
	 * Constructor
	 */
	protected ByteRecordDescriptorBase(String recordId, String listBoxName, int recordType)
	{
		this.recordId = recordId;
		this.listBoxName = listBoxName;
		this.recordType = recordType;
	}

	/**
	 * Parsing utility methods
	 */
	protected static Boolean parseBoolParameter(ResourceBundle bundle, String key, boolean required)
	{
		// Boolean.valueOf yields true only for "true" in any case; any other present text gives
		// false rather than an error.
		String text = loadParameter(bundle, key, required);
		if (text == null)
		{
			return null;
		}

		return Boolean.valueOf(text);
	}

	protected static Integer parseIntParameter(ResourceBundle bundle, String key, boolean required)
	{
		String text = loadParameter(bundle, key, required);
		if (text == null)
		{
			return null;
		}

		try
		{
			// Integer.decode accepts decimal, 0x or # hex and leading-zero octal, e.g. "0x1F"
			// gives 31 and "010" gives 8.
			return Integer.decode(text);
		}
		catch (NumberFormatException ex)
		{
			logInitExceptionText("Failed to parse integer " + key + " = '" + text + "'");
			// Malformed text is reported as an init error and then treated like an absent value.
			return null;
		}
	}

	protected static Float parseFloatParameter(ResourceBundle bundle, String key, boolean required)
	{
		String text = loadParameter(bundle, key, required);
		if (text == null)
		{
			return null;
		}

		try
		{
			return new Float(Float.parseFloat(text));
		}
		catch (NumberFormatException ex)
		{
			logInitExceptionText("Failed to parse float " + key + " = '" + text + "'");
			return null;
		}
	}

	protected static int[] parseIntArrayParameter(ResourceBundle bundle, String key, boolean required)
	{
		String text = loadParameter(bundle, key, required);
		if (text == null)
		{
			return null;
		}

		try
		{
			// Comma-separated, e.g. "0x10, 20" gives {16, 20}. One bad element, or empty text
			// (which splits to one empty element), fails the whole array.
			String[] texts = text.trim().split(",");
			int[] retval = new int[texts.length];
			for (int i = 0; i < retval.length; i++)
			{
				retval[i] = Integer.decode(texts[i].trim()).intValue();
			}
			return retval;
		}
		catch (NumberFormatException ex)
		{
			logInitExceptionText("Failed to parse integer " + key + " = '" + text + "'");
			return null;
		}
	}

	protected static float[] parseFloatArrayParameter(ResourceBundle bundle, String key, boolean required)
	{
		String text = loadParameter(bundle, key, required);
		if (text == null)
		{
			return null;
		}

		try
		{
			String[] texts = text.trim().split(",");
			float[] retval = new float[texts.length];
			for (int i = 0; i < retval.length; i++)
			{
				try
				{
					// Each element is tried as a float first and then through Integer.decode, so
					// "0x20" becomes 32.0. Only when both fail does the outer catch report the
					// key.
					retval[i] = Float.parseFloat(texts[i].trim());
				}
				catch (NumberFormatException ex)
				{
					retval[i] = Integer.decode(texts[i].trim()).floatValue();
				}
			}
			return retval;
		}
		catch (NumberFormatException ex)
		{
			logInitExceptionText("Failed to parse float " + key + " = '" + text + "'");
			return null;
		}
	}

	protected static String[] loadArrayParameter(ResourceBundle bundle, String key, boolean required)
	{
		String text = loadParameter(bundle, key, required);
		if (text == null)
		{
			return null;
		}

		try
		{
			// Elements are trimmed; "a,,b" keeps an empty middle element, while split drops
			// trailing empties, so "a,b," gives {"a","b"}.
			String[] texts = text.trim().split(",");
			for (int i = 0; i < texts.length; i++)
			{
				texts[i] = texts[i].trim();
			}
			return texts;
		}
		catch (Exception ex)
		{
			logInitExceptionText("Failed to parse " + key + " = '" + text + "'");
			return null;
		}
	}

	/**
	 * Loads the string parameter specified by the provided key.
	 *
	 * @param bundle Resource bundle containing the parameter
	 * @param key Key under which the parameter is registered
	 * @param required {@code true} if the parameter must be present, {@code false} if the parameter is optional
	 * @return Value of string parameter or {@code null} if the parameter could not be read
	 */
	protected static String loadParameter(ResourceBundle bundle, String key, boolean required)
	{
		try
		{
			// Any failure of getString, such as a missing key, returns null; it is reported only
			// when the parameter is required, so optional keys stay silent.
			return bundle.getString(key).trim();
		}
		catch (Exception ex)
		{
			if (required)
			{
				logInitExceptionText("Failed to load required '" + key + "' value");
			}
			return null;
		}
	}

	/**
	 * Initializes the list of all available descriptors.  This method loads
	 * the base set of descriptors by iterating through all of the *.properties
	 * files in the definitions package.  It then loads user-defined
	 * descriptors that are maintained in: <user_resources>/records
	 * ...where a user definition replaces a base definition of the same name.
	 * Descriptors that duplicate, resize or overlap an already accepted
	 * descriptor are dropped.
	 *
	 * @return Accumulated initialization errors, or {@code null} if there
	 * were none or the descriptors were already loaded
	 */
	protected synchronized static DescriptiveException initDescriptors()
	{
		// See if we've already loaded up the descriptors
		if (allDescriptors != null)
		{
			// Being synchronized, together with this null check, means the load happens only once.
			// Later calls return null even when the first load found errors, so only the first
			// caller sees them.
			return null;
		}

		// Allocate our descriptor list to hold the complete set
		allDescriptors = new ArrayList();

		// Initialize our property (description) bundles
		String definitionsPackage = FileUtils.constructPackagePath(ByteRecordDescriptor.class) + "." + DEFINITIONS_PACKAGE_NAME;
		// Keyed by fully qualified resource name, so a user file with the same base name
		// overwrites the packaged entry through the put further down.
		Map propertyBundles = new HashMap();
		try
		{
			// Each located resource is loaded for the default locale through the context class
			// loader. A bundle that fails is logged and skipped, and if the search itself fails
			// only user files remain.
			ResourceLocator searchPath = new ResourceLocator(new String[] { definitionsPackage }, ".properties");
			Iterator itrLocations = searchPath.getAllResourceLocations().iterator();
			while (itrLocations.hasNext())
			{
				ResourceLocation propertyLocation = (ResourceLocation) itrLocations.next();
				String resourceName = propertyLocation.getResourceName();
				try
				{
					ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceName,
						Locale.getDefault(), Thread.currentThread().getContextClassLoader());

					propertyBundles.put(resourceName, new NamedBundle(resourceName, resourceBundle));
				}
				catch (Exception ex)
				{
					logger.log(Level.WARNING, "Record definition '" + resourceName + "' failed to load.  Ignoring.", ex);
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Failed to load record definitions", ex);
		}

		// Pull in user-defined properties files (overriding original definitions of the same name)
		String userRecordDefsDir = FilenameModel.buildUserResourcesPath() + File.separator + RECORDS_DIRECTORY_NAME;
		File recordDefsDir = new File(userRecordDefsDir);
		// The user directory is optional; without it only packaged definitions are used.
		if (recordDefsDir.exists() && recordDefsDir.isDirectory())
		{
			Collection userRecordDefBases = FileUtils.listResourceProperties(userRecordDefsDir);
			Iterator itrUserRecordDefBaseNames = userRecordDefBases.iterator();
			while (itrUserRecordDefBaseNames.hasNext())
			{
				String baseName = (String) itrUserRecordDefBaseNames.next();
				// Builds the same key form as the packaged bundles, e.g. base name "fuel" becomes
				// definitionsPackage + ".fuel". The NamedBundle carries the file path instead, so
				// errors name the user file.
				String resourceName = definitionsPackage + "." + baseName;
				String fileName = userRecordDefsDir + File.separator + baseName + ".properties";
				try
				{
					BufferedInputStream bufferedIS = new BufferedInputStream(new FileInputStream(fileName));

					PropertyResourceBundle resourceBundle = new PropertyResourceBundle(bufferedIS);
					if (propertyBundles.containsKey(resourceName))
					{
						logger.info(baseName + " is being overridden by " + fileName);
					}
					propertyBundles.put(resourceName, new NamedBundle(fileName, resourceBundle));
					bufferedIS.close();
				}
				catch (Exception ex)
				{
					logger.log(Level.WARNING, "Failed to load '" + fileName + "'.  Ignoring.", ex);
				}
			}
		}

		// Recreated empty right before parsing, so logInitExceptionText appends here; text that is
		// still empty after the loop means no errors were found.
		initEx = new DescriptiveException("");

		// HashMap values come in unspecified order, so when two descriptors conflict, which one is
		// kept depends on this order.
		Iterator itrPropertyBundles = propertyBundles.values().iterator();
		while (itrPropertyBundles.hasNext())
		{
			NamedBundle namedBundle = (NamedBundle) itrPropertyBundles.next();
			// Set before parse so that every error raised while parsing this bundle is filed under
			// its name.
			initBaseName = namedBundle.bundleName;

			ResourceBundle resourceBundle = namedBundle.bundle;
			logger.finer("Processing resourceName: " + namedBundle.bundleName);

			// Null for bundles with a missing key, an unknown type, or the group type.
			List compatibleList = parse(resourceBundle);
			if (compatibleList == null)
			{
				continue;
			}

			Iterator itrCompatibleList = compatibleList.iterator();
			while (itrCompatibleList.hasNext())
			{
				ByteRecordDescriptor newDescriptor = (ByteRecordDescriptor)itrCompatibleList.next();

				boolean dropRecord = false;
				Iterator itrAllDescriptors = allDescriptors.iterator();
				while ((!dropRecord) && itrAllDescriptors.hasNext())
				{
					ByteRecordDescriptor curDescriptor = (ByteRecordDescriptor)itrAllDescriptors.next();
					// Three independent tests against each accepted descriptor. The new descriptor
					// is dropped if an accepted one is compatible with it, or has the same id with
					// a different byte size. It is also dropped if the two share at least one
					// supported device definition id and at least one byte address, e.g. two
					// records for definition 5 that both use address 0x40.
					if (curDescriptor.isCompatibleWithDescriptor(newDescriptor))
					{
						logInitExceptionText("Found multiple deviceId matches on '" + newDescriptor.getRecordId() + "', dropping duplicate.");
						dropRecord = true;
					}

					if ((curDescriptor.getRecordId().equals(newDescriptor.getRecordId())) && (curDescriptor.getByteSize() != newDescriptor.getByteSize()))
					{
						logInitExceptionText("Found instances of '" + curDescriptor.getRecordId() + "' with varying sizes.");
						dropRecord = true;
					}

					if ((ListUtil.containsAny(curDescriptor.getSupportedDeviceDefIds(), newDescriptor.getSupportedDeviceDefIds()))
					&& (ListUtil.containsAny(
							Arrays.asList(ListUtil.convertToIntegerArray(curDescriptor.getByteAddrs())),
							Arrays.asList(ListUtil.convertToIntegerArray(newDescriptor.getByteAddrs())))))
					{
						logInitExceptionText(curDescriptor.getRecordId() + " overlaps with " + newDescriptor.getRecordId());
						dropRecord = true;
					}
				}

				if (!dropRecord)
				{
					allDescriptors.add(newDescriptor);
				}
			}
		}
		// Non-empty accumulated text means at least one error was appended.
		if (initEx.getMessage().length() > 0)
		{
			return initEx;
		}
		return null;
	}

	private static boolean isBetween(int value, int min, int max)
	{
		return (value >= min) && (value <= max);
	}

	private static List parse(ResourceBundle bundle)
	{
		// All three keys are loaded before the check, so each missing one is reported separately.
		String recordId = loadParameter(bundle, KEY_RECORD_ID, true);
		String listBoxName = loadParameter(bundle, KEY_LISTBOXNAME, true);
		String strType = loadParameter(bundle, KEY_RECORD_TYPE, true);

		if ((recordId == null) || (listBoxName == null) || (strType == null))
		{
			return null;
		}

		int recordType = RECORD_TYPE_UNASSIGNED;
		// Matched ignoring case, e.g. "Table" gives RECORD_TYPE_TABLE.
		if (strType.equalsIgnoreCase(VALUE_RECORD_TYPE_LIST))
		{
			recordType = RECORD_TYPE_LIST;
		}
		else if (strType.equalsIgnoreCase(VALUE_RECORD_TYPE_TABLE))
		{
			recordType = RECORD_TYPE_TABLE;
		}
		else if (strType.equalsIgnoreCase(VALUE_RECORD_TYPE_GROUP))
		{
			recordType = RECORD_TYPE_GROUP;
		}
		else if (strType.equalsIgnoreCase(VALUE_RECORD_TYPE_CODE_BINARY))
		{
			recordType = RECORD_TYPE_CODE_BINARY;
		}
		else
		{
			logInitExceptionText("Failed to parse type '" + strType + "'");
			return null;
		}

		// Groups are collected separately and yield no record descriptors
		if (recordType == RECORD_TYPE_GROUP)
		{
			// Groups go to allGroups; returning null makes initDescriptors add nothing for them.
			ByteRecordGroupDescriptor groupDescriptor =
				ByteRecordGroupDescriptor.parse(bundle, recordId, listBoxName);
			if (groupDescriptor != null)
			{
				ByteRecordDescriptorBase.allGroups.add(groupDescriptor);
			}
			return null;
		}

		if ((recordType == RECORD_TYPE_CODE_BINARY) || (recordType == RECORD_TYPE_LIST) || (recordType == RECORD_TYPE_TABLE))
		{
			// One bundle may yield several descriptors, returned as a list.
			return ByteRecordDescriptor.parse(bundle, recordId, listBoxName, recordType);
		}

		return null;
	}

	protected static void logInitExceptionText(String text)
	{
		// Reference comparison works because initBaseName is reassigned from each NamedBundle's
		// own name object.
		if (initBaseName != prevBaseName)
		{
			ByteRecordDescriptorBase.initEx.appendLine(initBaseName + ":");
			prevBaseName = initBaseName;
		}
		ByteRecordDescriptorBase.initEx.appendLine("    " + text);
		// Each error is both logged as a warning and kept for the caller.
		logger.warning(initBaseName + ": " + text);
	}

	/**
	 * Returns a list of compatible groups from a given list of records.
	 *
	 * @param records List of records contained within a deviceDef
	 * @return List of all compatible groups or {@code null} if no compatible
	 * groups are found
	 */
	public static List getCompatibleGroups(List records)
	{
		// Three stages: keep groups whose ids all appear in records, drop any group contained in
		// another matched group, then build full groups. For example, if A={x,y} and B={x,y,z}
		// both match records x, y and z, A is a subset of B, so only B remains.
		List compatibleGroups = findBasicGroupMatches(records);
		compatibleGroups = removeSubsets(compatibleGroups);
		// Removes matched records from the caller's list. A group whose records were taken by an
		// earlier group no longer matches and is skipped.
		compatibleGroups = createFullGroups(compatibleGroups, records);
		// An empty result is returned as null, not as an empty list.
		return (compatibleGroups.size() == 0 ? null : compatibleGroups);
	}

	private static List createFullGroups(List compatibleGroups, List records)
	{
		List fullGroups = new ArrayList();
		Iterator itrCompatibleGroups = compatibleGroups.iterator();
		while (itrCompatibleGroups.hasNext())
		{
			ByteRecordGroupDescriptor groupDescriptor = (ByteRecordGroupDescriptor)itrCompatibleGroups.next();

			if (groupDescriptor.matches(records))
			{
				fullGroups.add(groupDescriptor.createFullGroupDescriptor(records));
			}
		}
		return fullGroups;
	}

	private static List removeSubsets(List compatibleGroups)
	{
		Iterator itrCompatibleGroups = compatibleGroups.iterator();
		List trimmedGroups = new ArrayList();
		while (itrCompatibleGroups.hasNext())
		{
			ByteRecordGroupDescriptor groupDescriptor = (ByteRecordGroupDescriptor)itrCompatibleGroups.next();

			Iterator itrInsetTests = compatibleGroups.iterator();
			boolean groupShouldBeAdded = true;
			while ((groupShouldBeAdded) && (itrInsetTests.hasNext()))
			{
				ByteRecordGroupDescriptor groupTest = (ByteRecordGroupDescriptor)itrInsetTests.next();
				// The identity test skips the group itself. Two distinct groups with the same ids
				// are each a superset of the other, so both are dropped.
				if ((groupTest != groupDescriptor) && groupTest.isSupersetOf(groupDescriptor))
				{
					groupShouldBeAdded = false;
				}
			}
			if (groupShouldBeAdded)
			{
				trimmedGroups.add(groupDescriptor);
			}
		}

		return trimmedGroups;
	}

	private static List findBasicGroupMatches(List records)
	{
		ArrayList compatibleGroups = new ArrayList();
		// initDescriptors is not called here, so before any load this list is empty and nothing
		// matches.
		Iterator itrAllGroups = ByteRecordDescriptorBase.allGroups.iterator();
		while (itrAllGroups.hasNext())
		{
			ByteRecordGroupDescriptor groupDescriptor = (ByteRecordGroupDescriptor)itrAllGroups.next();
			if (groupDescriptor.matches(records))
			{
				compatibleGroups.add(groupDescriptor);
			}
		}
		return compatibleGroups;
	}

	public static List getDescriptorsForDevice(int definitionId, int deviceId)
	{
		// Initialize our descriptor list
		DescriptiveException initEx = initDescriptors();

		List supportedRecords = new ArrayList();
		// The first element is the init error or null, and descriptors follow, so callers must
		// skip it.
		supportedRecords.add(initEx);

    	Iterator iter = allDescriptors.iterator();
    	while (iter.hasNext())
    	{
    		ByteRecordDescriptor descriptor = (ByteRecordDescriptor) iter.next();
    		if (descriptor.isCompatibleWithDevice(definitionId, deviceId))
    		{
    			supportedRecords.add(descriptor);
    		}
    	}
    	return supportedRecords;
	}

    public static ByteRecordDescriptor getDescriptorByName(int definitionId, int deviceId, String recID)
    {
    	List tblList = getDescriptorsForDevice(definitionId, deviceId);
    	Iterator itTbl = tblList.iterator();
    	// Skips the leading init-error slot.
    	itTbl.next();
    	while (itTbl.hasNext())
    	{
    		ByteRecordDescriptor tbl = (ByteRecordDescriptor) itTbl.next();
    		// The id must match exactly, case included; the first match wins, and null means none
    		// was found.
    		if (tbl.getRecordId().equals(recID))
    		{
    			return tbl;
    		}
    	}
    	return null;
    }

	public static List getCompatibleDescriptors(Collection recordSet)
	{
		DescriptiveException initEx = initDescriptors();

		List compatibleRecords = new ArrayList();
		// Same layout as getDescriptorsForDevice: the init error first, then matches.
		compatibleRecords.add(initEx);

		Iterator itrDescriptors = ByteRecordDescriptorBase.allDescriptors.iterator();
		while (itrDescriptors.hasNext())
		{
			ByteRecordDescriptor descriptor = (ByteRecordDescriptor)itrDescriptors.next();
			Iterator itrMaps = recordSet.iterator();
			while (itrMaps.hasNext())
			{
				ByteRecord record = (ByteRecord) itrMaps.next();

				// The break adds each descriptor at most once, however many records it fits.
				if (descriptor.isCompatibleWithRecord(record))
				{
					compatibleRecords.add(descriptor);
					break;
				}
			}
		}

		return compatibleRecords;
	}

	/**
	 * Configuration setters
	 */
	public static void setBaseDir(String baseDir)
	{
		// Ensures a trailing slash, so "data" is stored as "data/".
		if (!baseDir.endsWith("/"))
		{
			baseDir += "/";
		}
		ByteRecordDescriptorBase.baseDir = baseDir;
	}

	public static void setCoreValuesOnly(boolean isCoreValuesOnly)
	{
		ByteRecordDescriptorBase.coreValuesOnly  = isCoreValuesOnly;
	}

	/**
	 * Small convenience class to keep the bundle and its associated
	 * name together.
	 */
	private static class NamedBundle
	{
		/**
		 * Holds the resource name for packaged bundles and the file path for user files; it
		 * becomes the header of that bundle's errors.
		 */
		final String bundleName;
		final ResourceBundle bundle;

		NamedBundle(String bundleName, ResourceBundle bundle)
		{
			this.bundleName = bundleName;
			this.bundle = bundle;
		}
	}
}
