/*
 * Holds one chain's display settings (name, units, min, max, precision, value map) in local fields
 * that DisplayChain.getCurrentChainDesc fills from display records and chain entries, while the
 * getters let stored preferences override them. checkRequired runs last: a missing min, max or
 * name makes the descriptor not displayable, and otherwise precision defaults to 0 and units to
 * "-". When preferences are read, Float.MIN_VALUE, Float.MAX_VALUE and Integer.MIN_VALUE mean "not
 * set".
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.XFormatter;

import java.util.logging.Logger;

public class DisplayChainDesc {

	public static final String PREFS_KEY_DISPLAYNAME = "displayname";
	public static final String PREFS_KEY_UNITS = "displayunits";
	public static final String PREFS_KEY_MIN = "displaymin";
	public static final String PREFS_KEY_MAX = "displaymax";
	public static final String PREFS_KEY_PREC = "displayprec";
	public static final String ALL_PREFS_KEYS[] = {
		PREFS_KEY_DISPLAYNAME,
		PREFS_KEY_UNITS,
		PREFS_KEY_MIN,
		PREFS_KEY_MAX,
		PREFS_KEY_PREC,
	};
	
	private final DisplayChain sourceChain;
  private boolean displayable;
	private boolean rawchain;
	private final String prefsKeyPrefix;
	
	private String lclDisplayName;
	private String lclUnits;
  private Float lclMin;
  private Float lclMax;
  private Integer lclPrec;
  private DisplayRecord.ValueMapEntry[] valueMap;
	/**
	 * An in-memory default so getters work before setOverridePrefs supplies real preferences.
	 */
	private DataPreferences overridePrefs = new DataPreferences(null, new MemoryBackedPreferences());

	private static final Logger logger = Logger.getLogger(DisplayChainDesc.class.getName());
  
	/**
	 * The flags are copied once, so a later registerTOC on the chain does not change them.
	 */
	DisplayChainDesc(DisplayChain nsource) {
		sourceChain = nsource;
		displayable = nsource.isDisplayable();
		rawchain = nsource.isRawChain();
		prefsKeyPrefix = sourceChain.getDataPrefsKeyPrefix();
	}
	
	/**
	 * All missing required fields go into one warning. Precision and units get defaults only when
	 * nothing required is missing.
	 */
	void checkRequired(DisplayChain chain) {
		// check for required properties
		StringBuffer err = null;
		if (lclMin == null) {
			err = err == null ? new StringBuffer() : err;
			err.append(" no MIN value");
		}
		if (lclMax == null) {
			err = err == null ? new StringBuffer() : err;
			err.append(" no MAX value");
		}
		if (lclDisplayName == null) {
			err = err == null ? new StringBuffer() : err;
			err.append(" no displayname value");
		}
		if (err != null) {
			logger.warning("Invalid chain descriptor, " + err.toString() + ", for " + chain.getCurrentChainSpec());
			displayable = false;
			return;
		}
		if (lclPrec == null) {
			setPrec(new Integer(0));
		}
		if (lclUnits == null) {
			setUnits("-");
		}
	}
	
	public DisplayChain getSourceChain() {
		return sourceChain;
	}
	
	public String getPrefsKeyPrefix() {
		return prefsKeyPrefix;
	}
	
	public void setOverridePrefs(DataPreferences prefs) {
		overridePrefs = prefs;
	}
  
	/**
	 * A null record is ignored; a non-null record value replaces the local one, and a null value
	 * keeps it.
	 */
	void applyOverrides(DisplayRecord rec) {
		if (rec == null) {
			return;
		}
		lclDisplayName = (String)checkNull(rec.getDisplayName(), lclDisplayName);
		lclUnits = (String)checkNull(rec.getUnits(), lclUnits);
		lclMin = (Float)checkNull(rec.getMin(), lclMin);
		lclMax = (Float)checkNull(rec.getMax(), lclMax);
		lclPrec = (Integer)checkNull(rec.getPrec(), lclPrec);
		valueMap = (DisplayRecord.ValueMapEntry[])checkNull(rec.getValueMap(), valueMap);
	}
	
	protected final static Object checkNull(Object obj, Object def) {
		if (obj != null) {
			return obj;
		}
		return def;
	}
	
	/**
	 * The MIN_VALUE marker from processPacket shows as an empty string; other values use the
	 * effective precision.
	 */
	public String format(float val) {
		if (val == Float.MIN_VALUE) {
			return "";
		}
		return XFormatter.format(val, getPrecInt());
	}
  
	public boolean isDisplayable() {
		return displayable;
	}
  
	public boolean isRawChain() {
		return rawchain;
	}
	
	/**
	 * Preference first, then the local value, then the placeholder "REMOVE-ME" when both are null.
	 */
	public String getDisplayName() {
		return (String)checkNull(overridePrefs.get(PREFS_KEY_DISPLAYNAME, lclDisplayName), "REMOVE-ME");
	}
	
	public boolean hasDisplayName() {
	  return overridePrefs.get(PREFS_KEY_DISPLAYNAME, lclDisplayName) != null;
	}
  
	public void setDisplayName(String name) {
		lclDisplayName = name;
	}
  
	public String getUnits() {
		return (String)checkNull(overridePrefs.get(PREFS_KEY_UNITS, lclUnits), "units");
	}
  
	public void setUnits(String units) {
		lclUnits = units;
	}
  
	/**
	 * A stored minimum equal to Float.MIN_VALUE reads as unset and falls back to the local value.
	 */
	public Float getMin() {
		float min = overridePrefs.getFloat(PREFS_KEY_MIN, Float.MIN_VALUE);
		if (min == Float.MIN_VALUE) {
			return lclMin;
		}
		return new Float(min);
	}
  
	public void setMin(Float val) {
		lclMin = val;
	}
  
	public Float getMax() {
		float max = overridePrefs.getFloat(PREFS_KEY_MAX, Float.MAX_VALUE);
		if (max == Float.MAX_VALUE) {
			return lclMax;
		}
		return new Float(max);
	}
  
	public void setMax(Float val) {
		lclMax = val;
	}
  
	public Integer getPrec() {
		int prec = overridePrefs.getInt(PREFS_KEY_PREC, Integer.MIN_VALUE);
		if (prec == Integer.MIN_VALUE) {
			return lclPrec;
		}
		return new Integer(prec);
	}
	
	/**
	 * With no stored precision this unboxes lclPrec, so lclPrec must be set; checkRequired sets it
	 * for valid descriptors.
	 */
	public int getPrecInt() {
		int prec = overridePrefs.getInt(PREFS_KEY_PREC, Integer.MIN_VALUE);
		if (prec == Integer.MIN_VALUE) {
			return lclPrec.intValue();
		}
		return prec;
	}
	
	public void setPrec(Integer prec) {
		lclPrec = prec;
	}
  
	public DisplayRecord.ValueMapEntry[] getValueMap() {
		return valueMap;
	}
  
	public void setValueMap(DisplayRecord.ValueMapEntry[] map) {
		valueMap = map;
	}
	
	/**
	 * These accessors return local values without preference overrides.
	 */
	String getLclDisplayName() {
		return lclDisplayName;
	}
	
	String getLclUnits() {
		return lclUnits;
	}
	
	Float getLclMin() {
		return lclMin;
	}
	
	Float getLclMax() {
		return lclMax;
	}
	
	Integer getLclPrec() {
		return lclPrec;
	}
	
}
