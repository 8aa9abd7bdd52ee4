package com.daldeno.ecmlink.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the resources with a given suffix that lie directly in the given packages, as seen by the
 * context class loader, in class path directories and in jars. With the UserHomeClassLoader
 * installed by ECMLink this includes the user's resources directory.
 */
public class ResourceLocator {

	private final String[] packageNames;
	private final String suffix;

	public ResourceLocator(String[] packageNames, String suffix) {
		this.packageNames = packageNames;
		this.suffix = suffix;
	}

	/**
	 * @return a List of ResourceLocation, sorted by name; locale variants of a resource and copies
	 *         found in several places give one entry
	 */
	public List getAllResourceLocations() throws IOException {
		// The thread's context loader is used, so loaders installed on the thread are searched
		// too.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Keyed by name, so results come out sorted and without duplicates.
		TreeMap found = new TreeMap();
		for(int p = 0; p < packageNames.length; p++) {
			// For example, package "a.b" becomes the resource path "a/b".
			String path = packageNames[p].replace('.', '/');
			// One URL is returned for each class path entry that contains the package.
			Enumeration urls = loader.getResources(path);
			while(urls.hasMoreElements()) {
				URL url = (URL) urls.nextElement();
				for(Iterator it = listFileNames(url, path).iterator(); it.hasNext();) {
					String fileName = (String) it.next();
					if(fileName.endsWith(suffix)) {
						// The suffix is removed before the locale part is stripped. For example,
						// "Loc95v3.properties" with suffix ".properties" becomes "Loc95v3" first.
						String name = packageNames[p] + "." + FileUtils.stripLocaleInfo(fileName.substring(0, fileName.length() - suffix.length()));
						found.put(name, new ResourceLocation(name));
					}
				}
			}
		}
		return new ArrayList(found.values());
	}

	/**
	 * The names of the files directly in the package directory or jar folder at url.
	 */
	private static List listFileNames(URL url, String path) throws IOException {
		List names = new ArrayList();
		// URLs with any protocol other than jar and file give no names.
		if("jar".equals(url.getProtocol())) {
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			JarFile jar = connection.getJarFile();
			String prefix = path + "/";
			for(Enumeration entries = jar.entries(); entries.hasMoreElements();) {
				String name = ((JarEntry) entries.nextElement()).getName();
				// Entries in subfolders of the package are skipped.
				if(name.startsWith(prefix) && name.indexOf('/', prefix.length()) == -1) {
					names.add(name.substring(prefix.length()));
				}
			}
		} else if("file".equals(url.getProtocol())) {
			String[] list;
			try {
				// list returns null when the path is not a directory or cannot be read.
				list = new File(url.toURI()).list();
			} catch(URISyntaxException ex) {
				// A malformed URL comes out as an IOException, like the other failures.
				throw new IOException(ex);
			}
			if(list != null) {
				for(int i = 0; i < list.length; i++) {
					names.add(list[i]);
				}
			}
		}
		return names;
	}
}
