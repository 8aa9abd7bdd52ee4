/*
 * Holds the user's file and directory settings as bound JGoodies properties and turns them into
 * File objects for saving datalogs, device settings, direct access and firmware request files. The
 * create methods resolve a directory with createOrGetValidDirectoryPath, which makes the directory
 * or falls back to an existing ancestor or a home directory. The auto datalog method does this
 * only when asked. createUniqueFilename then formats a SimpleDateFormat spec and adds a counter
 * until the name is unused. restoreFrom loads every persisted property from the "filenames"
 * Preferences node, and storeIn writes the same set back. restoreFrom must run before any create
 * call, since the directories and specs are unset until then.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.util.XFormatter;
import com.jgoodies.binding.beans.Model;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileFilter;

public class FilenameModel extends Model {

	// ===================================================================================
	// NOTE!!  If adding a new property here, be sure to add a case in the storeIn
	// method to put the preference in the "filenames" node.
	
	public static final String PROPERTYNAME_LAST_ACCESS_DIRECTORY 					= "lastAccessDirectory";
	public static final String PROPERTYNAME_USER_DEVICE_SETTINGS_DIRECTORY			= "userDeviceSettingsDirectory";
	public static final String PROPERTYNAME_USER_FIRMWARE_DIRECTORY					= "userFirmwareDirectory";
	public static final String PROPERTYNAME_REMEMBER_LAST_AUTO_OPEN				= "rememberLastAutoOpen";

	public static final String PROPERTYNAME_DATALOG_BASE_DIRECTORY 					= "datalogBaseDirectory";
	public static final String PROPERTYNAME_DATALOG_CREATE_DIRECTORY				= "datalogCreateDirectory";
	public static final String PROPERTYNAME_DATALOG_CREATE_DIRECTORY_SPEC			= "datalogCreateDirectorySpec";	
	public static final String PROPERTYNAME_DATALOG_SAVE_AS_FILE_SPEC				= "datalogSaveAsFileSpec";
	public static final String PROPERTYNAME_DEVICE_SETTINGS_SAVE_AS_FILE_SPEC		= "deviceSettingsSaveAsFileSpec";
	public static final String PROPERTYNAME_DIRECT_ACCESS_SAVE_AS_FILE_SPEC			= "directAccessSaveAsFileSpec";
	
	/**
	 * Directory used by createNewDatalogFile for manual datalog saves; when absent from
	 * Preferences it defaults to the ecmlink base path itself.
	 */
	private String lastAccessDirectory;
	private String userDatalogDirectory;					// not saved to Preferences
	private String userDeviceSettingsDirectory;
	private String userFirmwareDirectory;	
	private String userDisplayDirectory;					// not saved to Preferences
	private boolean rememberLastAutoOpen;
	
	/**
	 * Root of automatic datalog paths; createNewAutoDatalogFile may add a dated subdirectory
	 * beneath it when datalogCreateDirectory is true.
	 */
	private String datalogBaseDirectory;
	private boolean	datalogCreateDirectory;
	private String datalogCreateDirectorySpec;
	private String datalogSaveAsFileSpec;
	private String deviceSettingsSaveAsFileSpec;
	private String directAccessSaveAsFileSpec;
	
	
	public static final boolean DEFAULT_REMEMBER_LAST_AUTO_OPEN				= true;
	public static final boolean DEFAULT_AUTO_CREATE_SAVE_DIRECTORY			= true;
	/**
	 * Specs are SimpleDateFormat patterns: quoted text such as 'logs.' is copied literally, and
	 * yyyy, MM and dd become the year, month and day at the moment a name is generated.
	 */
	public static final String  DEFAULT_AUTO_SAVE_DIRECTORY_SPEC			= "'logs.'yyyy.MM";
	public static final String  DEFAULT_SAVE_AS_FILE_SPEC					= "'log.'yyyy.MM.dd";
	public static final String  DEFAULT_DEVICE_SETTINGS_FILE_SPEC			= "'settings.'yyyy.MM.dd";
	public static final String  DEFAULT_DIRECT_ACCESS_FILE_SPEC				= "'directaccess.'yyyy.MM.dd";
	public static final String  DEFAULT_FIRMWARE_REQUEST_FILE_SPEC			= "yyyy.MM.dd";
	
	/**
	 * Extensions are kept without the period; makeFullpath, createUniqueFilename and
	 * StandardFileFilter add it.
	 */
	public static final String DIRECT_ACCESS_EXT	= "eda";
	public static final String DEVICE_SETTINGS_EXT	= "ecm";
	public static final String FIRMWARE_EXT			= "efw";
	public static final String FIRMWARE_REQUEST_EXT	= "fwr";
	public static final String DATALOG_EXT			= "elg";
	public static final String DATALOG_EXPORT_EXT	= "csv";
	
	/**
	 * These System properties as checked in the order listed, in order to find a home directory.
	 */
	private static final String[] directoryOptionsPropNames = { "user.home", "user.dir", "java.io.tmpdir" };

	
	/**
	 * Alias of setUserDeviceSettingsDirectory, so it fires the userDeviceSettingsDirectory change.
	 */
	public void setLastDeviceSettingsDirectory(String path) {
		setUserDeviceSettingsDirectory(path);
	}

	/**
	 * Unlike the plain getter, this returns a directory that exists: the stored path if it exists
	 * or can be made, or else a fallback. The stored value itself is left unchanged.
	 */
	public String getLastUserFirmwareDirectory() {
		return createOrGetValidDirectoryPath(getUserFirmwareDirectory());
	}
	
	public void setLastUserFirmwareDirectory(String path) {
		setUserFirmwareDirectory(path);
	}

	
	/**
	 * Only a File object with an unused name is returned; no file is written, though the directory
	 * may be created.
	 */
	public File createNewDeviceSettingsFile() {
		return createNewFile(getUserDeviceSettingsDirectory(), getDeviceSettingsSaveAsFileSpec(), DEVICE_SETTINGS_EXT);
	}

	public File createNewDirectAccessFile() {
		// Direct access files share the device settings directory but use their own spec and
		// extension.
		return createNewFile(getUserDeviceSettingsDirectory(), getDirectAccessSaveAsFileSpec(), DIRECT_ACCESS_EXT);
	}
	
	public File createNewFirmwareRequestFile(String filenameStarter) {
		// The starter is prepended unquoted to the date pattern, so SimpleDateFormat reads it as
		// part of the pattern; the directory is resolved once by getLastUserFirmwareDirectory and
		// again by createNewFile.
		return createNewFile(getLastUserFirmwareDirectory(), filenameStarter + DEFAULT_FIRMWARE_REQUEST_FILE_SPEC, FIRMWARE_REQUEST_EXT);
	}
	
	public File createNewDatalogFile() {
		return createNewFile(getLastAccessDirectory(), getDatalogSaveAsFileSpec(), DATALOG_EXT);
	}

	/**
	 * Builds the path in up to two levels: the base directory and then, when
	 * datalogCreateDirectory is set, a subdirectory named from its spec. With doCreateDir false
	 * neither level is created or checked, so the returned path may not exist. Example: base
	 * /base/datalogs with spec 'logs.'yyyy.MM gives /base/datalogs/logs.<year>.<month>, and the
	 * file inside is named from the datalog save spec plus a dash and counter.
	 */
	public File createNewAutoDatalogFile(boolean doCreateDir, String ext) {
		String dirName = getDatalogBaseDirectory();
		if (doCreateDir) {
			dirName = createOrGetValidDirectoryPath(getDatalogBaseDirectory());
		}
		if (getDatalogCreateDirectory()) {
			// The separator is added only when missing, so a base that already ends in one does
			// not get a doubled separator.
			if (!dirName.endsWith(File.separator)) {
				dirName += File.separator;
			}
			// If the spec is not a valid pattern, its raw text becomes the subdirectory name.
			String generatedDir = safeGenerateFilenameFromSpec(getDatalogCreateDirectorySpec());
			dirName += generatedDir;
			if (doCreateDir) {
				// If the dated subdirectory cannot be made, the fallback is its nearest existing
				// ancestor, which may be the base directory itself.
				dirName = createOrGetValidDirectoryPath(dirName);
			}
		}
		return createUniqueFilename(dirName, getDatalogSaveAsFileSpec(), ext);
	}
	
	/**
	 * The directory is resolved first so that the existence check in createUniqueFilename runs
	 * against a real directory.
	 */
	private static File createNewFile(String path, String nameSpec, String ext) {
		String dirName = createOrGetValidDirectoryPath(path);
		return createUniqueFilename(dirName, nameSpec, ext);
	}
	
	/**
	 * Tries path/name-1.ext, then -2 and so on while the candidate exists, up to suffix 99; the
	 * last candidate is returned whether or not it exists. The name is formatted once, so every
	 * candidate carries the same timestamp.
	 */
	private static File createUniqueFilename(String path, String nameSpec, String ext) {
		File	result;
		int		count	= 1;
		
		String generatedName = safeGenerateFilenameFromSpec(nameSpec);
		String filename = makeFullpath(path, generatedName, null);
		result = new File(filename + "." + ext);
		do {
			// count is used and then incremented, so once suffix 99 has been tried count is 100
			// and the loop ends.
			filename = makeFullpath(path, generatedName, null) + "-" + XFormatter.padZero(count++, 2);
			result = new File(filename + "." + ext);
		} while(result.exists() && count<100);
		return result;
	}
	
	
	/**
	 * Returns five single-extension filters followed by a combined filter; the CSV export filter
	 * is not in this set.
	 */
	public static FileFilter[] getSupportedFileFilters() {
		FileFilter[] result = new FileFilter[6];
		result[0] = getDatalogFileFilter();
		result[1] = getDeviceSettingsFileFilter();
		result[2] = getDirectAccessFileFilter();
		result[3] = getFirmwareFileFilter();
		result[4] = getFirmwareRequestFilter();
		// The combined filter keeps a reference to this same array, so it sees itself at slot 5,
		// and its accept method skips that entry.
		result[5] = new FileFilterList(result);
		return result;
	}

	public static FileFilter getFirmwareFileFilter() {
		return new StandardFileFilter(FIRMWARE_EXT, "ECMLink firmware files");
	}

	public static FileFilter getFirmwareRequestFilter() {
		return new StandardFileFilter(FIRMWARE_REQUEST_EXT, "ECMLink firmware request");
	}

	public static FileFilter getDeviceSettingsFileFilter() {
		return new StandardFileFilter(DEVICE_SETTINGS_EXT, "Device settings files");
	}
	
	public static FileFilter getDirectAccessFileFilter() {
		return new StandardFileFilter(DIRECT_ACCESS_EXT, "Direct access files");
	}
	
	public static FileFilter getDatalogFileFilter() {
		return new StandardFileFilter(DATALOG_EXT, "Datalog files");
	}
	
	public static FileFilter getDatalogExportFileFilter() {
		return new StandardFileFilter(DATALOG_EXPORT_EXT, "CSV files");
	}	
	
	
	/**
	 * Returns dirPath unchanged when it exists as a directory or mkdirs succeeds, and otherwise
	 * the canonical fallback from findGoodDirectory. Example: for /a/b/c, where only /a exists and
	 * creation fails, the result is /a. A path that exists as a regular file also falls back.
	 */
	public static String createOrGetValidDirectoryPath(final String dirPath) {
		String newPath;
		if (!ensureDirectoryExists(dirPath)) {
			newPath = findGoodDirectory(dirPath);
		} else {
			newPath = dirPath;
		}
		return newPath;
	}
	
	/**
	 * Example: ("/logs", "log", "elg") gives /logs/log.elg where / is the separator.
	 * createUniqueFilename passes null for ext so that it can insert its counter before adding the
	 * extension.
	 */
	public static String makeFullpath(String basepath, String filename, String ext) {
		StringBuffer fullpath = new StringBuffer(basepath);
		if (!basepath.endsWith(File.separator)) {
			fullpath.append(File.separator);
		}
		fullpath.append(filename);
		if (ext!=null) {
			fullpath.append(".").append(ext);
		}
		return fullpath.toString();
	}

	/**
	 * Only the part after the last period is stripped: a.b.ecm gives a.b, a name without a period
	 * is returned whole, and .hidden gives an empty string.
	 */
	public static String getFilenameNoExt(File file) {
		String filename = file.getName();
		int	period = filename.lastIndexOf('.');
		if (period==-1) {
			return filename;
		} else {
			return filename.substring(0, period);
		}
	}
	
	/**
	 * Formats the current time with the spec as a pattern; the SimpleDateFormat constructor throws
	 * IllegalArgumentException for an invalid pattern.
	 */
	public static String generateFilenameFromSpec(String dataStampFormat) {
		SimpleDateFormat dataStampFormatter = new SimpleDateFormat(dataStampFormat);
		return dataStampFormatter.format(new Date());
	}
	
	/**
	 * Falls back to the spec text when formatting throws, so a spec containing an unquoted letter
	 * such as f yields that text undated. A null spec also lands here and returns null.
	 */
	public static String safeGenerateFilenameFromSpec(String dataStampFormat) {
		String result = dataStampFormat;
		try {
			result = generateFilenameFromSpec(dataStampFormat);
		} catch (Exception ex) {
		}
		return result;
	}
	
	/**
	 * Returns true only when the path ends up as a directory. For a missing path it returns the
	 * result of mkdirs, which is false if any level could not be made; an existing regular file
	 * returns false.
	 */
	public static boolean ensureDirectoryExists(String pathname) {
		
		File dir = new File(pathname);
		if (!dir.exists()) {
			return dir.mkdirs();
		}
		
		// TODO Account for filesystem permissions??
		if (!dir.isDirectory()) {
			return false;
		}
		
		return true;
	}

	/*
	 * If the given directory path does not exist, keeps sliding up the
	 * directory tree until it finds one that is valid, falling back to the
	 * default home directory when none is found.
	 */
	public static String findGoodDirectory(String baseLocation) {
 		File dataDir = new File(baseLocation);
			
 		// A path that exists as a regular file counts as not valid, so its parent is tried. For a
 		// relative path such as x/y, getParentFile reaches null after x, and the default home is
 		// used instead.
 		while(!dataDir.exists() || !dataDir.isDirectory()) {
 			dataDir = dataDir.getParentFile();
 			if (dataDir==null) {
 				break;
 			}
 		}
		
 		if (dataDir==null) {
 			dataDir = getDefaultHome();
 		}
 		
 		// The canonical form resolves relative paths and .. segments; if that fails, the system
 		// root is returned rather than the unresolved path.
 		try {
 			return dataDir.getCanonicalPath();
 		} catch(IOException ignore) { }
 		return getSystemRootDirectory();
	}

	
	/**
	 * Checks user.home, then user.dir, then java.io.tmpdir, and keeps the first that is an
	 * existing directory. root is reset after each rejected candidate so that a rejected value is
	 * never returned; if none qualifies, the filesystem root is used.
	 */
	public static File  getDefaultHome() {
		File root = null;
		
		for(int i = 0; i<directoryOptionsPropNames.length; i++) {
			String value = System.getProperty(directoryOptionsPropNames[i]);
			if (value != null) {
				root = new File(value);
				if (root.exists()) {
					if (root.isDirectory()) {
						break;
					}
				}
				root = null;
			}
		}
		
		if (root == null) {
			root = new File(getSystemRootDirectory());
		}
		return root;
	}
	
	/**
	 * Uses the first entry of File.listRoots in canonical form, or the bare separator when there
	 * are no roots or canonicalization fails.
	 */
	private static String  getSystemRootDirectory() {
		File roots[] = File.listRoots();
		if (roots.length > 0) {
			try {
				return roots[0].getCanonicalPath();
			} catch(IOException ex) { }
		}
		return File.separator;
	}
	
	///
	/// Create Datalog Subdirectory
	///
	public boolean getDatalogCreateDirectory() {
		return datalogCreateDirectory;
	}

	/**
	 * Each setter saves the old value before assigning, so the fired change carries both old and
	 * new values under the property's PROPERTYNAME constant.
	 */
	public void setDatalogCreateDirectory(boolean datalogCreateDirectory) {
		boolean oldValue = this.datalogCreateDirectory;
		this.datalogCreateDirectory = datalogCreateDirectory;
		firePropertyChange(PROPERTYNAME_DATALOG_CREATE_DIRECTORY, oldValue, datalogCreateDirectory);
	}
	
	
	///
	/// Create Datalog Subdirectory Spec
	///
	public String getDatalogCreateDirectorySpec() {
		return datalogCreateDirectorySpec;
	}

	public void setDatalogCreateDirectorySpec(String datalogCreateDirectorySpec) {
		String oldValue = this.datalogCreateDirectorySpec;
		this.datalogCreateDirectorySpec = datalogCreateDirectorySpec;
		firePropertyChange(PROPERTYNAME_DATALOG_CREATE_DIRECTORY_SPEC, oldValue, datalogCreateDirectorySpec);
	}
	
	
	///
	/// User Firmware Directory
	///
	public String getUserFirmwareDirectory() {
		return userFirmwareDirectory;
	}
	
	public void setUserFirmwareDirectory(String userFirmwareDirectory) {
		String oldValue = this.userFirmwareDirectory;
		this.userFirmwareDirectory = userFirmwareDirectory;
		firePropertyChange(PROPERTYNAME_USER_FIRMWARE_DIRECTORY, oldValue, userFirmwareDirectory);
	}

	
	///
	/// User device settings directory
	///
	public String getUserDeviceSettingsDirectory() {
		return userDeviceSettingsDirectory;
	}
	
	public void setUserDeviceSettingsDirectory(String deviceSettingsDirectory) {
		String oldValue = this.userDeviceSettingsDirectory;
		this.userDeviceSettingsDirectory = deviceSettingsDirectory;
		firePropertyChange(PROPERTYNAME_USER_DEVICE_SETTINGS_DIRECTORY, oldValue, deviceSettingsDirectory);
	}

	
	///
	/// Save As Device Settings Filespec
	///
	public String getDeviceSettingsSaveAsFileSpec() {
		return deviceSettingsSaveAsFileSpec;
	}
	
	public void setDeviceSettingsSaveAsFileSpec(String type) {
		String oldValue = this.deviceSettingsSaveAsFileSpec;
		this.deviceSettingsSaveAsFileSpec = type;
		firePropertyChange(PROPERTYNAME_DEVICE_SETTINGS_SAVE_AS_FILE_SPEC, oldValue, type);
	}


	///
	/// Save As Direct Access Filespec
	///
	public String getDirectAccessSaveAsFileSpec() {
		return directAccessSaveAsFileSpec;
	}
	
	public void setDirectAccessSaveAsFileSpec(String type) {
		String oldValue = this.directAccessSaveAsFileSpec;
		this.directAccessSaveAsFileSpec = type;
		firePropertyChange(PROPERTYNAME_DIRECT_ACCESS_SAVE_AS_FILE_SPEC, oldValue, type);
	}


	///
	/// Last File Access Directory
	///
	public String getLastAccessDirectory() {
		return lastAccessDirectory;
	}
	
	public void setLastAccessDirectory(String accessDirectory) {
		String oldValue = this.lastAccessDirectory;
		this.lastAccessDirectory = accessDirectory;
		firePropertyChange(PROPERTYNAME_LAST_ACCESS_DIRECTORY, oldValue, accessDirectory);
	}

	
	///
	/// Remember Recently Auto Opened
	///
	public boolean getRememberLastAutoOpen() {
		return rememberLastAutoOpen;
	}
	
	public void setRememberLastAutoOpen(boolean rememberLastAutoOpen) {
		boolean oldValue = this.rememberLastAutoOpen;
		this.rememberLastAutoOpen = rememberLastAutoOpen;
		firePropertyChange(PROPERTYNAME_REMEMBER_LAST_AUTO_OPEN, oldValue, rememberLastAutoOpen);
	}

	
	///
	/// Default Filenames for Save As
	///
	public String getDatalogSaveAsFileSpec() {
		return datalogSaveAsFileSpec;
	}

	public void setDatalogSaveAsFileSpec(String datalogDefaultName) {
		String oldValue = this.datalogSaveAsFileSpec;
		this.datalogSaveAsFileSpec = datalogDefaultName;
		firePropertyChange(PROPERTYNAME_DATALOG_SAVE_AS_FILE_SPEC, oldValue, datalogDefaultName);
	}

	
	///
	/// Used during Autosave
	///
	public String getDatalogBaseDirectory() {
		return datalogBaseDirectory;
	}

	/**
	 * Paths are rebuilt from this value on every createNewAutoDatalogFile call, so a change
	 * affects only files created afterwards.
	 */
	public void setDatalogBaseDirectory(String datalogDirectory) {
		String oldValue = this.datalogBaseDirectory;
		this.datalogBaseDirectory = datalogDirectory;
		firePropertyChange(PROPERTYNAME_DATALOG_BASE_DIRECTORY, oldValue, datalogDirectory);
	}
	
	
	/**
	 * Returns the canonical default home plus an ecmlink folder, which is not created here; if
	 * canonicalization fails, the system root is the parent.
	 */
	public static String buildUserHomeBasePath() {
		File dir = getDefaultHome();
		String homeDir;
		try {
			homeDir = dir.getCanonicalPath();
		} catch(IOException ex) {
			homeDir = getSystemRootDirectory();
		}
		return homeDir + File.separator + "ecmlink";
	}

	/**
	 * Only the path is built; the resources folder is not created.
	 */
	public static String buildUserResourcesPath() {
		return buildUserHomeBasePath() + File.separator + "resources";
	}

	
	/**
	 * Reads the ten persisted properties from the filenames child node, which node() creates if it
	 * is missing, and falls back to defaults under the ecmlink base for absent keys. Each value
	 * goes through its setter, so listeners are notified. The two directory fields marked as not
	 * saved are left unchanged.
	 */
	public void restoreFrom(Preferences newRoot) {
		Preferences filenameRoot = newRoot.node("filenames");
		
		// Computed once so that every default shares the same base; the base folder itself is not
		// created.
		String ecmHomeDir = buildUserHomeBasePath();
		String ecmHomeDirSep = ecmHomeDir + File.separator;
		
		this.setUserFirmwareDirectory(filenameRoot.get(PROPERTYNAME_USER_FIRMWARE_DIRECTORY, ecmHomeDirSep + "firmware"));
		this.setUserDeviceSettingsDirectory(filenameRoot.get(PROPERTYNAME_USER_DEVICE_SETTINGS_DIRECTORY, ecmHomeDirSep + "settings"));
		this.setLastAccessDirectory(filenameRoot.get(PROPERTYNAME_LAST_ACCESS_DIRECTORY, ecmHomeDir));
		this.setDatalogCreateDirectory(filenameRoot.getBoolean(PROPERTYNAME_DATALOG_CREATE_DIRECTORY, DEFAULT_AUTO_CREATE_SAVE_DIRECTORY ));
		this.setDatalogCreateDirectorySpec(filenameRoot.get(PROPERTYNAME_DATALOG_CREATE_DIRECTORY_SPEC, DEFAULT_AUTO_SAVE_DIRECTORY_SPEC));
		this.setDeviceSettingsSaveAsFileSpec(filenameRoot.get(PROPERTYNAME_DEVICE_SETTINGS_SAVE_AS_FILE_SPEC, DEFAULT_DEVICE_SETTINGS_FILE_SPEC));
		this.setDirectAccessSaveAsFileSpec(filenameRoot.get(PROPERTYNAME_DIRECT_ACCESS_SAVE_AS_FILE_SPEC, DEFAULT_DIRECT_ACCESS_FILE_SPEC));
		this.setRememberLastAutoOpen(filenameRoot.getBoolean(PROPERTYNAME_REMEMBER_LAST_AUTO_OPEN, DEFAULT_REMEMBER_LAST_AUTO_OPEN));
		this.setDatalogSaveAsFileSpec(filenameRoot.get(PROPERTYNAME_DATALOG_SAVE_AS_FILE_SPEC, DEFAULT_SAVE_AS_FILE_SPEC));
		this.setDatalogBaseDirectory(filenameRoot.get(PROPERTYNAME_DATALOG_BASE_DIRECTORY, ecmHomeDirSep + "datalogs"));
	}

	/**
	 * Writes the same ten keys that restoreFrom reads. Preferences.put rejects null, so every
	 * string property must already be set, as restoreFrom does, before this is called.
	 */
	public void storeIn(Preferences newRoot) {
		Preferences filenameRoot = newRoot.node("filenames");
		
		filenameRoot.put(PROPERTYNAME_USER_FIRMWARE_DIRECTORY, getUserFirmwareDirectory());
		filenameRoot.put(PROPERTYNAME_USER_DEVICE_SETTINGS_DIRECTORY, getUserDeviceSettingsDirectory());
		filenameRoot.put(PROPERTYNAME_LAST_ACCESS_DIRECTORY, getLastAccessDirectory());
		filenameRoot.putBoolean(PROPERTYNAME_DATALOG_CREATE_DIRECTORY, getDatalogCreateDirectory());
		filenameRoot.put(PROPERTYNAME_DATALOG_CREATE_DIRECTORY_SPEC, getDatalogCreateDirectorySpec());
		filenameRoot.put(PROPERTYNAME_DEVICE_SETTINGS_SAVE_AS_FILE_SPEC, getDeviceSettingsSaveAsFileSpec());
		filenameRoot.put(PROPERTYNAME_DIRECT_ACCESS_SAVE_AS_FILE_SPEC, getDirectAccessSaveAsFileSpec());
		filenameRoot.putBoolean(PROPERTYNAME_REMEMBER_LAST_AUTO_OPEN, getRememberLastAutoOpen());
		filenameRoot.put(PROPERTYNAME_DATALOG_SAVE_AS_FILE_SPEC, getDatalogSaveAsFileSpec());
		filenameRoot.put(PROPERTYNAME_DATALOG_BASE_DIRECTORY, getDatalogBaseDirectory());
	}	

	/**
	 * Directories are always accepted so that a file chooser can browse into them; files match by
	 * the case-sensitive suffix of a period plus the extension.
	 */
	private static final class StandardFileFilter extends FileFilter {
		final String	extension;
		final String	descriptionPrefix;
		
		public StandardFileFilter(String ext, String desc) {
			extension			= ext;
			descriptionPrefix	= desc;
		}
		
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String name = f.getName();
			return name.endsWith("." + extension);
		}

		/**
		 * Example: "Datalog files" with elg gives "Datalog files (*.elg)".
		 */
		public String getDescription() {
			return descriptionPrefix + " (*." + extension + ")";
		}
	}
	
	/**
	 * Accepts a file when any filter in its array other than itself accepts it, and stops at the
	 * first match.
	 */
	static class FileFilterList extends FileFilter {
		
		String		description	= "All supported files";
		FileFilter[]	filterList;
		
		FileFilterList(FileFilter[] filterList) {
			this.filterList = filterList;
		}
		
		public boolean accept(File f) {
			int		i = 0;
			boolean	result = false;
			while(!result && i<filterList.length) {
				// The list is stored in its own array by getSupportedFileFilters, so checking
				// itself would recurse without end.
				if (filterList[i]!=this) {
					result |= filterList[i].accept(f);
				}
				i++;
			}
			return result;
		}
		
		public String getDescription() {
			return description;
		}
	}
}
