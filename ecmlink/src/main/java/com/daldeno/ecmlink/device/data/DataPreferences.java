/*
 * Presents a slice of a backing java.util.prefs node as a standalone Preferences object: every key
 * read, written, removed or listed through the AbstractPreferences SPI gets this instance's key
 * prefix added or stripped, so several chains can share one "displayvalues" node. On top of plain
 * strings it stores colors as hex ARGB text, fonts as name-style-size text, and string arrays as a
 * length key plus numbered element keys. Display chains are saved as string arrays of their spec
 * strings. Bulk helpers clear, copy and rename keys within the slice.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.XFormatter;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

public class DataPreferences extends AbstractPreferences {
	public static final String NODE_TYPE_CONVERTER = "converters";
	public static final String NODE_TYPE_VIEW = "views";
	public static final String NODE_TYPE_DISPLAY_VALUES = "displayvalues";
	    
	protected final String keyPrefix;
	protected final Preferences prefsNode;
	private Logger logger = Logger.getLogger(DataPreferences.class.getName());
	
	/**
	 * A null prefix maps keys one-to-one onto the backing node; otherwise a trailing dot is
	 * ensured, so "chain1" and "chain1." both give keys like "chain1.color". super(null, "") makes
	 * this a root node, so get and put reach the getSpi and putSpi methods below.
	 */
	public DataPreferences(String keyPrefix, Preferences prefsNode) {
		super(null, "");

		if (keyPrefix == null) {
			keyPrefix = "";
		} else if (!keyPrefix.endsWith(".")) {
			keyPrefix += '.';
		}
		
		this.keyPrefix = keyPrefix;
		this.prefsNode = prefsNode;
	}

	/**
	 * Display values of all chains share one node and are kept apart by each chain's key prefix,
	 * while converter and view preferences use no prefix but a node of their own.
	 */
	public static DataPreferences getPreferences(DisplayChainDesc chain) {
		String keyPrefix = chain.getPrefsKeyPrefix();
		return new DataPreferences(keyPrefix, DataManager.getDataPrefsNode().node(NODE_TYPE_DISPLAY_VALUES));
	}

	public static DataPreferences getConverterPreferences() {
		return new DataPreferences(null, DataManager.getDataPrefsNode().node(NODE_TYPE_CONVERTER));
	}

	public static DataPreferences getViewPreferences(String viewName) {
		return new DataPreferences(null, DataManager.getDataPrefsNode().node(NODE_TYPE_VIEW).node(viewName));
	}
	
	/**
	 * Returns the prefix-stripped keys as a list; on BackingStoreException the warning is logged
	 * and an empty list is returned instead of throwing.
	 */
	public List keysList() {
		List keysList = null;
		try {
			keysList = Arrays.asList(keys());
		} catch (BackingStoreException ex) {
			logger.log(Level.WARNING, "Preferences exception while enumerating keys.  Ignoring.", ex);
			keysList = new ArrayList();
		}
		
		return keysList;
	}
	
	/**
	 * Nothing happens when oldKey is absent; the value is written under newKey before oldKey is
	 * removed.
	 */
	public void renameKey(String oldKey, String newKey) {
		if (get(oldKey, null) != null) {
			put(newKey, get(oldKey, null));
			remove(oldKey);
		}
	}
	
	/**
	 * A null prefix matches every key. Matching keys are gathered first and removed in a second
	 * pass.
	 */
	public void removeAll(String keyPrefix) {
		ArrayList toRemove = new ArrayList();
		
		for (Iterator it = keysList().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (keyPrefix == null || key.startsWith(keyPrefix)) {
				toRemove.add(key);
			}
		}
		
		for (Iterator it = toRemove.iterator(); it.hasNext();) {
			String key = (String) it.next();
			remove(key);
		}
	}
	
	/**
	 * Clearing first makes keys missing from the source disappear here too, so afterwards this
	 * slice holds the source's non-null values.
	 */
	public void becomeCopyOf(DataPreferences sourcePrefs) {
		removeAll(null);
		for (Iterator it = sourcePrefs.keysList().iterator(); it.hasNext();) {
			String prefKey = (String) it.next();
			String prefValue = sourcePrefs.get(prefKey, null);
			if (prefValue != null) {
				put(prefKey, prefValue);
			}
		}
	}

	/**
	 * A key absent in the source is removed here rather than left as it was, so each listed key
	 * ends up matching the source.
	 */
	public void copyValuesFrom(DataPreferences sourcePrefs, String[] valuesToCopy) {
		for (int i = 0; i < valuesToCopy.length; i++) {
			String prefKey = valuesToCopy[i];
			String prefValue = sourcePrefs.get(prefKey, null);
			if (prefValue == null) {
				remove(prefKey);
			} else {
				put(prefKey, prefValue);
			}
		}
	}
	

	/**
	 * An absent key, or text that convertToColor cannot parse, yields defaultColor.
	 */
	public Color getColor(String key, Color defaultColor) {
		String rgbString = get(key, null);
		Color color = defaultColor;
		if (rgbString != null) {
			try {
				color = convertToColor(rgbString);
				if (color == null) {
					color = defaultColor; // There was a problem converting the color.
				}
			} catch (Exception ex) {
			}
		}

		return color;
	}

	private static Color convertToColor(String hexRGB) {
		try {
			int rgba = XFormatter.fromHex(hexRGB, true);
			// If the input is > 3 bytes, therefore including alpha, put that info into our Color object
			Color color = new Color(rgba, (rgba > 0xFFFFFF));
			return color;
		} catch (Exception ex) {
			// Do nothing and return null
		}
		return null;
	}
	
	private static String convertFromColor(Color color) {
		// Color.getRGB packs alpha into the top byte, so the saved text keeps the alpha that
		// convertToColor reads back.
		return ("0x" + XFormatter.toHex8(color.getRGB())).toLowerCase();		
	}

	public void putColor(String key, Color value) {
		if (value == null) {
			remove(key);
		} else {
			put(key, convertFromColor(value));
		}
	}	
	
	/**
	 * If any element fails to convert, the whole defaultColors array is returned rather than a
	 * partial result.
	 */
	public Color[] getColors(String key, Color[] defaultColors) {
		String[] colorsVal = getStringArray(key, null);
		
		if (colorsVal == null) {
			return defaultColors;
		}
		
		Color[] result = new Color[colorsVal.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = convertToColor(colorsVal[i]);
			
			if (result[i] == null) {
				return defaultColors;
			}
		}
		
		return result;
	}

	public void putColors(String key, Color[] colorsVal) {
		if (colorsVal == null) {
			remove(key);
		} else {
			// Each color goes through convertFromColor and the texts are stored with the
			// putStringArray layout that getColors reads.
			String[] colors = new String[colorsVal.length];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = convertFromColor(colorsVal[i]);
			}
			
			putStringArray(key, colors);
		}
	}
	
	/**
	 * Font.decode parses the name-style-size text that convertFromFont writes; an absent key
	 * returns defaultFont.
	 */
	public Font getFont(String key, Font defaultFont) {
		String fontString = get(key, null);
		Font result = defaultFont;
		if (fontString != null) {
			try {
				result = Font.decode(fontString);
				if (result == null) {
					result = defaultFont;       // If there was a problem decoding the font.
				}
			} catch (Exception ex) {
			}
		}

		return result;		
	}
	
	public void putFont(String key, Font font) {
		if (font == null) {
			remove(key);
		} else {
			put(key, convertFromFont(font));
		}
	}
	
	/**
	 * Style is "plain" or the joined words bold and italic, so a bold italic 12-point Dialog font
	 * becomes "Dialog-bolditalic-12", which Font.decode reads back.
	 */
	private String convertFromFont(Font font) {
		StringBuffer fontstr = new StringBuffer();
		
		fontstr.append(font.getName());
		fontstr.append('-');
		
		if (!font.isBold() && !font.isItalic()) {
			fontstr.append("plain");
		} else {
			fontstr.append(font.isBold() ? "bold" : "");
			fontstr.append(font.isItalic() ? "italic" : "");
		}
		
		fontstr.append('-');
		fontstr.append(font.getSize());
			
		return fontstr.toString();		
	}
	
	/**
	 * Layout is key + ".len" for the count and key + "." + the padded 1-based index for each
	 * element. No length key (-1) returns the default, length 0 gives an empty array, and any
	 * missing element returns the whole default.
	 */
	public String[] getStringArray(String key, String[] defaultValue) {
		int length = getInt(key + ".len", -1);
		String[] result = defaultValue;
		if (length >= 0) {
			result = new String[length];

			for (int i = 0;i < length; i++) {
				result[i] = get(key+"."+XFormatter.padZero(i+1,2), null);
				if (result[i] == null) {
					result = defaultValue;
					break;
				}
			}
		}

		return result;
	}
	
	public void putStringArray(String key, String[] array) {
		// Clearing every key under key + "." drops the old length and elements, so shrinking from
		// three elements to two leaves no stale third; a null array stops after this clear.
		removeAll(key + ".");
		if (array == null) {
			return;
		}
		
		putInt(key+".len", array.length);
		for (int i = 0; i < array.length;i++) {
			put(key+"."+XFormatter.padZero(i+1,2), array[i]);
		}		
	}
	
	/**
	 * Specs for which DisplayChain.createChainFromSpec returns null are skipped; if the array is
	 * absent or none survive, defaultList is returned.
	 */
	public List getDisplayChains(String key, List defaultList) {
		String[] chainSpecs = getStringArray(key, null);
		
		if (chainSpecs == null) {
			return defaultList;
		}
		
		List result = new ArrayList();
		for (int i = 0; i < chainSpecs.length; i++) {
			DisplayChain currentChain = DisplayChain.createChainFromSpec(chainSpecs[i]);
			if (currentChain != null) {
				result.add(currentChain);
			}
		}
		
		if (result.size() == 0) {
			return defaultList;
		}
		
		return result;
	}
	
	/**
	 * Null entries are skipped; an empty list stores length 0, which getDisplayChains reads back
	 * as defaultList.
	 */
	public void putDisplayChains(String key, List displayChains) {
		List chainSpecs = new ArrayList();
		for (Iterator it = displayChains.iterator(); it.hasNext();) {
			DisplayChain currentChain = (DisplayChain) it.next();
			if (currentChain != null) {
				chainSpecs.add(currentChain.getCurrentChainSpec());
			}
		}

		String[] chainSpecsArray = (String[]) chainSpecs.toArray(new String[0]);				
		putStringArray(key, chainSpecsArray);
	}
	
	/************/
	/* Protected
	/************/
	
	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#getSpi(java.lang.String)
	 */
	protected String getSpi(String key) {
		// With prefix "chain1.", key "color" lives at "chain1.color" in prefsNode; putSpi and
		// removeSpi join keys the same way.
		return prefsNode.get(keyPrefix + key, null);
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#putSpi(java.lang.String, java.lang.String)
	 */
	protected void putSpi(String key, String value) {
		prefsNode.put(keyPrefix + key, value);
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#removeSpi(java.lang.String)
	 */
	protected void removeSpi(String key) {
		prefsNode.remove(keyPrefix + key);
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#keysSpi()
	 */
	protected String[] keysSpi() throws BackingStoreException {
		// With no prefix, the backing keys are returned unchanged; a backing-store error is logged
		// and gives an empty array.
		if (keyPrefix.length() == 0) {
			try {
				return prefsNode.keys();
			} catch (BackingStoreException ex) {
				logger.log(Level.WARNING, "Preferences exception while enumerating keys.  Ignoring.", ex);
				return new String[0];
			}
		}

		ArrayList keys = new ArrayList();
		// Only return keys which match out keyPrefix given, and strip off the key prefix
		try {
			for (Iterator it = Arrays.asList(prefsNode.keys()).iterator(); it.hasNext();) {
				String key = (String) it.next();
				// Keeps only keys under the prefix and strips it, so "chain1.color" becomes
				// "color" while "chain2.color" is skipped; a key equal to the prefix would strip
				// to empty and is left out.
				if (key.startsWith(keyPrefix) && !key.equals(keyPrefix)) {
					keys.add(key.substring(keyPrefix.length()));
				}
			}
		} catch (BackingStoreException ex) {
			logger.log(Level.WARNING, "Preferences exception while enumerating keys.  Ignoring.", ex);
		}

		return (String[]) keys.toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#childSpi(java.lang.String)
	 */
	protected AbstractPreferences childSpi(String name) {
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#childrenNamesSpi()
	 */
	protected String[] childrenNamesSpi() throws BackingStoreException {
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#flushSpi()
	 */
	protected void flushSpi() throws BackingStoreException {
		// Flush, sync and node removal go straight to the backing node.
		prefsNode.flush();
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#removeNodeSpi()
	 */
	protected void removeNodeSpi() throws BackingStoreException {
		// Removes the whole backing node, including keys that belong to other prefixes.
		prefsNode.removeNode();
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.AbstractPreferences#syncSpi()
	 */
	protected void syncSpi() throws BackingStoreException {
		prefsNode.sync();
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.Preferences#addPreferenceChangeListener(java.util.prefs.PreferenceChangeListener)
	 */
	public void addPreferenceChangeListener(PreferenceChangeListener listener) {
		// Listeners are registered on the backing node, so they receive its events, whose keys
		// carry the prefix.
		prefsNode.addPreferenceChangeListener(listener);
	}

	/* (non-Javadoc)
	 * @see java.util.prefs.Preferences#removePreferenceChangeListener(java.util.prefs.PreferenceChangeListener)
	 */
	public void removePreferenceChangeListener(PreferenceChangeListener listener) {
		prefsNode.removePreferenceChangeListener(listener);
	}

}
