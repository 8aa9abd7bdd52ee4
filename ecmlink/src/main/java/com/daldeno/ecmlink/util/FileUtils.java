/*
 * Static helpers that locate a package's resource folder and ResourceBundles and list .properties
 * files by base name. They also read and write a binary format over DataOutputStream and
 * DataInputStream. Each nullable string, object or list is preceded by a boolean flag, and objects
 * are delegated through ReflectionUtils to write(DataOutputStream) on the instance and
 * read(DataInputStream) on the item class. Files are framed by a long marker and an int version
 * that readFileVersion checks. Readers must consume fields in exactly the order writers emitted
 * them.
 */
package com.daldeno.ecmlink.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileUtils {

	private static final Logger logger = Logger.getLogger(FileUtils.class.getName());
	/**
	 * Fixed once at class load, so a later change of logger level does not affect the fine message
	 * in getBundle.
	 */
	private static final boolean loggingFine = logger.isLoggable(Level.FINE);

	private static final String RESOURCE_DIRECTORY_NAME = "resources";
	private static final String RESOURCES_BUNDLE_NAME = "Resource";
	private static final String ACTIONS_BUNDLE_NAME = "Action";

	/**
	 * Signatures used to look up the write and read methods that every serialized item type must
	 * provide.
	 */
	private static final Class[] PARMTYPES_WRITE = { DataOutputStream.class };
	private static final Class[] PARMTYPES_READ = { DataInputStream.class };

	/**
	 * Returns the dot-separated package name of a class
	 */
	public static String constructPackagePath(Class clazz) {
		return clazz.getPackage().getName();
	}

	public static String constructResourceDirectoryString(String packagePath) {
		// Relative to the working directory; e.g. package a.b gives ./resources/a/b.
		return "./" + RESOURCE_DIRECTORY_NAME + "/" + packagePath.replace('.', '/');
	}

	public static File getOrCreateResourceDirectory(Class clazz) {
		String name = constructResourceDirectoryString(constructPackagePath(clazz));
		File dir = new File(name);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Gets a ResourceBundle for the specified package and bundle name
	 * 
	 * @param packageName
	 * @param bundleName
	 * @return the ResourceBundle, or null if could not be obtained
	 */
	public static ResourceBundle getBundle(String packageName, String bundleName) {
		try {
			if(loggingFine) {
				logger.fine("Attempting to get bundle " + bundleName + " in " + packageName);
			}
			// The thread's context class loader locates the bundle. Any failure, including the
			// MissingResourceException for an absent bundle, is logged and turned into null.
			return ResourceBundle.getBundle(packageName + "." + bundleName, Locale.getDefault(), Thread.currentThread().getContextClassLoader());
		} catch(Exception ex) {
			logger.log(Level.WARNING, "Failed to find resource bundle " + bundleName + " in " + packageName, ex);
			return null;
		}
	}

	public static ResourceBundle getBundleForObject(Object o, String bundleName) {
		return getBundleForClass(o.getClass(), bundleName);
	}

	public static ResourceBundle getBundleForClass(Class c, String bundleName) {
		return getBundle(c.getPackage().getName(), bundleName);
	}

	public static ResourceBundle getActionBundleForObject(Object o) {
		return getBundleForObject(o, ACTIONS_BUNDLE_NAME);
	}

	public static ResourceBundle getActionBundleForClass(Class c) {
		return getBundleForClass(c, ACTIONS_BUNDLE_NAME);
	}

	public static ResourceBundle getResourceBundleForObject(Object o) {
		return getBundleForObject(o, RESOURCES_BUNDLE_NAME);
	}

	public static ResourceBundle getResourceBundleForClass(Class c) {
		return getBundleForClass(c, RESOURCES_BUNDLE_NAME);
	}

	/**
	 * @param directoryName
	 * @return a sorted Collection of the SIMPLE names(without locale info) for the Properties resources found in the specified directory(non-recursive)
	 */
	public static Collection listResourceProperties(String directoryName) {
		File dir = new File(directoryName);
		// File.list returns null when the directory is absent or unreadable, which the check below
		// handles.
		String[] list = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".properties");
			}
		});
		// The TreeMap keys both sort the names and merge duplicates, e.g. Resource.properties and
		// Resource_de.properties both yield Resource once.
		TreeMap tm = new TreeMap();
		if(list != null) {
			for(int i = 0; i < list.length; i++) {
				String simpleName = stripLocaleInfo(BasicStrings.getSubstring(list[i], null, ".properties"));
				tm.put(simpleName, simpleName);
			}
		}
		return tm.values();
	}

	public static String stripLocaleInfo(String origName) {
		// Applied twice to drop country then language, e.g. Resource_en_US becomes Resource_en,
		// then Resource.
		origName = stripTrailingLocalInfo(stripTrailingLocalInfo(origName));
		return origName;
	}

	private static String stripTrailingLocalInfo(String origName) {
		// Requires more than three characters, so a bare _en is kept. Only an underscore plus two
		// letters is removed.
		if(origName.length() > 3) {
			String lastThree = origName.substring(origName.length() - 3);
			if(lastThree.charAt(0) == '_' && Character.isLetter(lastThree.charAt(1)) && Character.isLetter(lastThree.charAt(2))) {
				origName = origName.substring(0, origName.length() - 3);
			}
		}
		return origName;
	}

	/**
	 * Layout is false for null, or true followed by writeUTF's modified UTF-8. readNullableString
	 * reads the same layout back.
	 */
	public static void writeNullableString(String s, DataOutputStream ds) throws IOException {
		if(s == null) {
			ds.writeBoolean(false);
		} else {
			ds.writeBoolean(true);
			ds.writeUTF(s);
		}
	}

	public static String readNullableString(DataInputStream ds) throws IOException {
		boolean s = ds.readBoolean();
		if(!s) {
			return null;
		} else {
			return ds.readUTF();
		}
	}

	/**
	 * Layout: a non-null flag, a true before each item written by writeObject, then a closing
	 * false. An empty list is therefore true, false.
	 */
	public static void writeList(Collection items, DataOutputStream ds) throws IOException {
		if(items == null) {
			ds.writeBoolean(false);
		} else {
			ds.writeBoolean(true);
			//Iterate over a copy to avoid concurrent modification
			Iterator it = new ArrayList(items).iterator();
			while(it.hasNext()) {
				//Marks that another item follows
				ds.writeBoolean(true);
				Object o = it.next();
				writeObject(o, ds);
			}
			ds.writeBoolean(false);
		}
	}

	/**
	 * Returns null for a null list even when addItemsTo was supplied. Otherwise it appends to
	 * addItemsTo, or to a new ArrayList when that is null.
	 */
	public static Collection readList(DataInputStream ds, Collection addItemsTo, Class itemClass) throws IOException {
		if(addItemsTo == null) {
			addItemsTo = new ArrayList();
		}
		boolean nonNull = ds.readBoolean();
		if(!nonNull) {
			return null;
		} else {
			boolean hasItems = ds.readBoolean();
			while(hasItems) {
				Object o = readObject(ds, itemClass);
				addItemsTo.add(o);
				hasItems = ds.readBoolean();
			}
			return addItemsTo;
		}
	}

	public static void writeObject(Object o, DataOutputStream ds) throws IOException {
		if(o == null) {
			ds.writeBoolean(false);
		} else {
			ds.writeBoolean(true);
			// Calls write(DataOutputStream) on the object itself, so each item type must declare
			// that method.
			ReflectionUtils.invokeMethod(o, "write", PARMTYPES_WRITE, new Object[] { ds });
		}
	}

	public static Object readObject(DataInputStream ds, Class itemClass) throws IOException {
		boolean nonNull = ds.readBoolean();
		if(!nonNull) {
			return null;
		} else {
			// Invokes read(DataInputStream) against itemClass rather than an instance, so the item
			// type builds the object from the stream.
			return ReflectionUtils.invokeMethod(itemClass, "read", PARMTYPES_READ, new Object[] { ds });
		}
	}

	public static void writeMarkerAndVersion(DataOutputStream ds, long markerId, int version) throws IOException {
		ds.writeLong(markerId);
		ds.writeInt(version);
	}

	/**
	 * Rejects a wrong marker and any version newer than currentVersion. Older versions are
	 * accepted and returned, so callers can branch on the layout.
	 */
	public static int readFileVersion(DataInputStream ds, String identstr, long markerId, int currentVersion) throws IOException {
		long fileMarker = ds.readLong();
		if(fileMarker != markerId) {
			throw new IOException("Missing appropriate header information while reading " + identstr);
		}
		int fileVersion = ds.readInt();
		if(fileVersion > currentVersion) {
			throw new IOException("Incompatible file version while reading " + identstr);
		}
		return fileVersion;
	}

	public static byte[] readFileData(File file) throws IOException {
		int size = (int)file.length();
		byte[] bFileData = new byte[size];
		InputStream instream = new FileInputStream(file);
		try {
			// Loops because one read may return fewer bytes than asked; each pass continues at
			// offset i.
			for(int i = 0; i < size;) {
				i += instream.read(bFileData, i, size - i);
			}
		} finally {
			instream.close();
		}
		return bFileData;
	}

	public static void writeFileData(File file, byte[] data) throws IOException {
		// Opening truncates any existing file, and close runs in finally even when write throws.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

}
