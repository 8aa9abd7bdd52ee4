package com.daldeno.ecmlink.model;

import com.jgoodies.binding.beans.Model;

/**
 *  Contains top-level UI-related events that go in beyond the
 *  entaglement of a JFrame.
 */
public class MainModelBridge extends Model
{
	public static final String PROPERTYNAME_SHOW_ERROR_MESSAGE = "showErrorMessage"; //!< null when cleared; otherwise contains an ErrorMessageRecord

	private static MainModelBridge instance;
	
	// used exclusively as a holding ref to show error
	public static class ErrorMessageRecord {
		String title;
		String message;
	}
	
	public static synchronized MainModelBridge getInstance() {
		if (instance == null) {
			instance = new MainModelBridge();
		}
		return instance;
	}
	
	public void showErrorMessage(String message, String title) {
		ErrorMessageRecord rec = new ErrorMessageRecord();
		rec.title = title;
		rec.message = message;
		// Two events, null to record and then record to null, so the property always goes back to
		// null and a later message, even an identical one, still fires.
		firePropertyChange(PROPERTYNAME_SHOW_ERROR_MESSAGE, null, rec);
		firePropertyChange(PROPERTYNAME_SHOW_ERROR_MESSAGE, rec, null);
	}
	
	/**
	 * Returns the application version number, parsed as hexadecimal
	 * from a system property.
	 */
	public int getAppVersionNum() {
		// The property is read as hex, so "ffff" gives 65535; a value that is not hex throws
		// NumberFormatException.
		return Integer.parseInt(System.getProperty("ecmlink.versionnum","ffff"),16);
	}
	
	/**
	 * Returns a string describing the version of the application,
	 * read from a system property.
	 */
	public String getFullAppVersionStr() {
		return System.getProperty("ecmlink.version","v3");
	}
}
