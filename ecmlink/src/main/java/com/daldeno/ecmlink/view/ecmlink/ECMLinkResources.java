/*
 * Loads an action bundle and a text bundle once, in a static initializer, and offers static
 * helpers over them, along with string keys used across the views for actions, messages, column
 * headers and help topics. The action helpers hand the action bundle to the JGoodies ActionReader
 * and ActionManager, so an Action's properties come from bundle entries under its id. The text
 * helpers look a key up and can also format the result with MessageFormat or build the key from
 * two parts. configureAction and the three getString methods check their bundle for null first, so
 * a bundle that failed to load gives a no-op or a null string rather than an exception.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.util.FileUtils;
import com.jgoodies.uif.action.ActionManager;
import com.jgoodies.uif.action.ActionReader;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;

public class ECMLinkResources {
	
	/**
	 * Both bundles are package-visible static fields, set only by the static block below;
	 * configureAction tests actionBundle for null, while registerLazyAction passes it on
	 * unchecked.
	 */
	static ResourceBundle actionBundle;
	static ResourceBundle resourceBundle;
	
	static {
		// The static block runs when the class is initialised, before any static method can run,
		// so every helper sees the bundles already loaded (or null).
		actionBundle = FileUtils.getActionBundleForClass(ECMLinkResources.class);
		resourceBundle = FileUtils.getResourceBundleForClass(ECMLinkResources.class);
	}	

	
	/*** Ids for Actions **/


	/** 
	 * Actions to modify table values
	 */
	public static final String ZERO_ADJUSTMENTS_ACTION_ID = "zeroAdjustments";
	public static final String ZERO_ALL_VALUES_ACTION_ID = "zeroAllValues";
	public static final String INTERP_TABLE_VALUES_ACTION_ID = "interpTableValues";
	public static final String SET_TABLE_VALUES_ACTION_ID = "setTableValues";
	
	public static final String CHANGE_GLOBAL_MAF_ACTION_ID = "changeGlobalMAF";
	
	public static final String USE_TEMPLATE_ACTION_ID = "useTemplate";
	public static final String HIDE_TEMPLATE_ACTION_ID = "hideTemplate";
	
    /** 
     * Direct Access Actions
     */
    public static final String SHOW_STOCK_ACTION_ID = "directAccessShowStock"; 
    public static final String USE_STOCK_ACTION_ID  = "directAccessUseStock";
    public static final String ALL_TOGGLE_STOCK_ACTION_ID  = "directAccessAllToggleStock";
    public static final String BASE10_ACTION_ID  = "directAccessBase10";
    public static final String BASE16_ACTION_ID  = "directAccessBase16";
    public static final String CONVERTED_ACTION_ID  = "directAccessConverted";
	
	
	/**
	 * Actions to modify mafclamp values and copy/paste tables
	 */
	public static final String STOCK_ADJUSTMENTS_ACTION_ID = "mafClampResetToStock";
	public static final String COPY_TABLE_ACTION_ID = "copyTable";
	public static final String PASTE_TABLE_ACTION_ID = "pasteTable";
	public static final String TOGGLE_RESET_ACTION_ID = "toggleReset";
	
    
    /**
     * The RECORDSET ids come in pairs, a bulk variant for all records and a single-record variant
     * for save, reset and copy.
     */
    public static final String RECORDSET_SAVE_ALL_ACTION_ID = "saveAllRecords";
    public static final String RECORDSET_RESET_ALL_ACTION_ID = "resetAllRecords";
    public static final String RECORDSET_COPY_ALL_ACTION_ID = "copyAllRecords";
    
    public static final String RECORDSET_SAVE_ACTION_ID = "saveRecord";
    public static final String RECORDSET_RESET_ACTION_ID = "resetRecord";
    public static final String RECORDSET_COPY_ACTION_ID = "copyRecord";
    
    public static final String MAFV2_EDIT_PERCENT_ACTION_ID = "mafV2EditPercent";
    public static final String MAFV2_EDIT_FREQUENCY_ACTION_ID = "mafV2EditFrequency";
	
	public static final String INPUTPIN_HEADER = "inputpin.header";
	public static final String INPUTPIN_FACTORY_LISTITEM = "inputpin.factory.listitem";
	
	public static final String INPUTPIN_INPUTPIN_COLUMNHEADER="inputpin.inputpin.columnheader";
	public static final String INPUTPIN_SENSOR_COLUMNHEADER="inputpin.sensor.columnheader";
	public static final String INPUTPIN_DISPLAYNAME_COLUMNHEADER="inputpin.displayname.columnheader";
	public static final String INPUTPIN_DESC_COLUMNHEADER="inputpin.desc.columnheader";
	
	public static final String INPUTPIN_SAVE_ACTION_ID="inputpin.save";
	public static final String INPUTPIN_RESET_ACTION_ID="inputpin.reset";
	public static final String INPUTPIN_SAVECONFIRM_MSG_ID="inputpin.saveconfirm.msg";
	public static final String INPUTPIN_SAVECONFIRM_TEXT="inputpin.saveconfirm.text";
	
	public static final String MAFCOMP_SD_WARNING_MSG_ID = "mafcomp.sdwarning.msg";
	
	public static final String DETACH_ACTION_ID = "detach";
	public static final String TRACKDATA_ACTION_ID = "trackData";
	
	/**
	 * Help ids are returned by tab classes, for example ECUIOTab.getTabHelpId returns
	 * ECMLINK_ECUIO_TAB_HELP_ID.
	 */
	public static final String PORT_CONFIG_HELP_ID = "portconfig";
	public static final String ECMLINK_CONNECTION_SETTINGS_HELP_ID="ecmlink.connectionsettings";
	public static final String ECMLINK_RPMSTPS_TAB_HELP_ID = "ecmlink.rpmtps.tab";
	public static final String ECMLINK_ALSKNOCK_TAB_HELP_ID = "ecmlink.alsknock.tab";
	public static final String ECMLINK_FPS_TAB_HELP_ID = "ecmlink.fps.tab";
	public static final String ECMLINK_EGR_TAB_HELP_ID="ecmlink.egr.tab";
	public static final String ECMLINK_DASH_TAB_HELP_ID="ecmlink.dash.tab";
	public static final String ECMLINK_MISC_TAB_HELP_ID="ecmlink.misc.tab";
	public static final String ECMLINK_MAFCOMP_TAB_HELP_ID="ecmlink.mafcomp.tab";
	public static final String ECMLINK_MAFCLAMP_TAB_HELP_ID="ecmlink.mafclamp.tab";
	public static final String ECMLINK_FUEL_TAB_HELP_ID="ecmlink.fuel.tab";
	public static final String ECMLINK_TIMING_TAB_HELP_ID="ecmlink.timing.tab";
	public static final String ECMLINK_DIRECT_ACCESS_HELP_ID="ecmlink.directaccess.tab";
	public static final String ECMLINK_DTC_TAB_HELP_ID="ecmlink.dtc.tab";
	public static final String ECMLINK_ECUIO_TAB_HELP_ID="ecmlink.ecuio.tab";
	public static final String ECMLINK_IDLEAIR_TAB_HELP_ID="ecmlink.idleair.tab";
	public static final String ECMLINK_NBO2SIM_TAB_HELP_ID="ecmlink.nbo2sim.tab";
	public static final String ECMLINK_AUXMAPS_TAB_HELP_ID="ecmlink.auxmaps.tab";
	public static final String ECMLINK_SPEED_DENSITY_TAB_HELP_ID="ecmlink.speeddensity.tab";
	public static final String ECMLINK_WGS_TAB_HELP_ID="ecmlink.wgs.tab";
	
	public static final String ECMLINK_INITIAL_FIRMWARE_MSG_ID="ecmlink.initial.firmware.msg";
	public static final String ECMLINK_CONFIRM_FIRMWARE_MSG_ID="ecmlink.confirm.firmware.msg";
	public static final String ECMLINK_FINAL_FIRMWARE_MSG_ID="ecmlink.final.firmware.msg";
	public static final String ECMLINK_FINAL_FIRMWARE_ID_MISMATCH_MSG_ID="ecmlink.final.firmware.id.mismatch.msg";
	
	public static final String ECMLINK_DIRECT_ACCESS_USAGE_MSG_ID="ecmlink.direct.access.usage.msg";
	public static final String ECMLINK_DIRECT_ACCESS_READERR_MSG_ID="ecmlink.direct.access.readerr.msg";
	public static final String ECMLINK_DIRECT_ACCESS_PROCESS_MSG_ID="ecmlink.direct.access.process.msg";
	public static final String ECMLINK_DIRECT_ACCESS_FINAL_MSG_ID="ecmlink.direct.access.final.msg";
	public static final String ECMLINK_FIRMWARE_REQUEST_PROCESS_MSG_ID="ecmlink.firmware.request.process.msg";
	
	public static final String ECMLINK_FUEL_ESTIMATE_TITLE="ecmlink.fuelestimate.title";
	
	public static final String ECMLINK_MAFADJ_COMBFT_MSG_ID="ecmlink.mafadj.combft.msg";
	public static final String ECMLINK_RESET_LTFT_MSG_ID="ecmlink.reset.ltft.msg";
	public static final String ECMLINK_TPSADJ_MSG_ID="ecmlink.tpsadj.msg";
	public static final String ECMLINK_VEADJ_SDRATIO_MSG_ID="ecmlink.veadj.sdratio.msg";
	public static final String ECMLINK_VEADJ_COMBFT_MSG_ID="ecmlink.veadj.combft.msg";
	public static final String ECMLINK_WGSADJ_MSG_ID="ecmlink.wgsadj.msg";
	public static final String ECMLINK_GLOBAL_MAF_DIALOG_TITLE = "ecmlink.globalmafdialog.title";
	public static final String ECMLINK_GLOBAL_MAF_BTN_LABEL = "ecmlink.globalmafbtn.label";
	/**
	 * Reads the entries stored under actionID from the action bundle and puts them into the given
	 * action; with no bundle the action is left exactly as it was.
	 */
	public static void configureAction(Action associatedAction, String actionID) {
		if (actionBundle != null)
			ActionReader.readAndPutValues(associatedAction, actionBundle, actionID);
	}

	public static ResourceBundle getActionBundle() {
		return actionBundle;
	}

	public static void registerLazyAction(String key, Action action) {
		// Registers the action under key with the LAZY mode; the bundle is whatever
		// getActionBundle returns, null included, since no check happens here.
		ActionManager.register(key, action, getActionBundle(), ActionManager.LAZY);
	}

	public static Action getAction(String key) {
		// Looks the key up in ActionManager, so it finds actions registered earlier, for instance
		// through registerLazyAction.
		return ActionManager.get(key);
	}

	/****** Bundle resources ********/
	public static ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public static String getString(String key) {
		// A null bundle yields null, but a key missing from a loaded bundle makes
		// ResourceBundle.getString throw MissingResourceException.
		return resourceBundle == null ? null : resourceBundle.getString(key);
	}

	public static String getString(String key, Object parms[]) {
		if (resourceBundle == null)
			return null;

		String pattern = resourceBundle.getString(key);
		// The bundle entry is treated as a MessageFormat pattern: a pattern "Value {0} of {1}"
		// with parms {5, 10} formats to "Value 5 of 10"; single quotes in the pattern quote text,
		// so a literal apostrophe must be doubled.
		MessageFormat mf = new MessageFormat(pattern);
		return mf.format(parms);
	}

	public static String getString(String baseKey, String modifier) {
		if (resourceBundle == null)
			return null;

		// The full key is baseKey, a dot and modifier, so getString("inputpin", "header") looks up
		// "inputpin.header", the same key as INPUTPIN_HEADER; a missing key throws just as in the
		// one-argument form.
		return resourceBundle.getString(baseKey + "." + modifier);
	}	
}
