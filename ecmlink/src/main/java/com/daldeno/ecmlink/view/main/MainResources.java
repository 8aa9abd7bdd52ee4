package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.util.FileUtils;
import com.jgoodies.uif.action.ActionManager;
import com.jgoodies.uif.action.ActionReader;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;

/**
 * Manages localized resources of this package.
 * 
 * <p>Uses a shared action bundle and a shared resource bundle that are
 * looked up for this class.</p>
 */
public class MainResources {

    /**
     * Both bundles are loaded once when the class loads. If a lookup gives null, the getters
     * return null and configureAction does nothing.
     */
    static ResourceBundle actionBundle = 
        FileUtils.getActionBundleForClass(MainResources.class);
    static ResourceBundle resourceBundle = 
        FileUtils.getResourceBundleForClass(MainResources.class);

    // The names of the resources, actions and buttons. ---- ----
    
    public static final String ACTION_ICON             = "action.icon";

    // Help Ids    
    public static final String ROOT_HELP_ID    = "helproot";

    public static final String PREFERENCES_HELP_ID = "preferences";

    // Tabs icons
    
    public static final String CLEAN_TAB_ICON  = "tab.clean.icon";
    public static final String DIRTY_TAB_ICON  = "tab.dirty.icon";

    // Captured Values tab view
    
    public static final String CAPTUREDVALUES_HELP_ID  = "capturedvalues";
    
    public static final String CAPTUREDVALUES_TITLE    = "capturedvalues.title";
    
    public static final String CAPTUREDVALUES_TABNAME_MAIN = "capturedvalues.tabname.main";
    public static final String CAPTUREDVALUES_TABNAME_AUX  = "capturedvalues.tabname.aux";
    public static final String CAPTUREDVALUES_DEVICETYPE_PREFIX  = "capturedvalues.devicetype.prefix";

    public static final String CAPTUREDVALUES_DISPLAY_LIST_TITLE = "capturedvalues.displaylist.title";
    public static final String CAPTUREDVALUES_TOC_LIST_TITLE     = "capturedvalues.toclist.title";
    
    public static final String CAPTUREDVALUES_ADD_ACTION      = "capturedvalues.add";
    public static final String CAPTUREDVALUES_REMOVE_ACTION   = "capturedvalues.remove";
    public static final String CAPTUREDVALUES_MANUAL_ADD_ACTION = "capturedvalues.manualadd";
    public static final String CAPTUREDVALUES_SHOW_USAGE_ACTION = "capturedvalues.showusage";
    public static final String CAPTUREDVALUES_LOAD_ACTION      = "capturedvalues.load";
    public static final String CAPTUREDVALUES_SAVE_ACTION      = "capturedvalues.save";
    
    // ManualAdd Dialog
    
    public static final String MANUALADD_TITLE    = "manualadd.title";    
    public static final String MANUALADD_LIST_TITLE = "manualadd.list.title";
    
    // Display Values Tab View
    public static final String DISPLAYVALUES_HELP_ID    = "displayvalues";
    
    public static final String DISPLAYVALUES_TITLE              = "displayvalues.title";
    public static final String DISPLAYVALUES_AVAILABLE_LIST_TITLE  = "displayvalues.availablelist.title";
    public static final String DISPLAYVALUES_TO_DISPLAY_LIST_TITLE = "displayvalues.todisplaylist.title";

    public static final String DISPLAYVALUES_EDITNOTICE_MSG_ID  = "displayvalues.editnotice.msg";
    public static final String DISPLAYVALUES_USE_AS_DEFAULT_TEXT = "displayvalues.useasdefault.text";
    
    public static final String DISPLAYVALUES_ADD_ACTION         = "displayvalues.add";
    public static final String DISPLAYVALUES_REMOVE_ACTION      = "displayvalues.remove";
    public static final String DISPLAYVALUES_MANUAL_ADD_ACTION  = "displayvalues.manualadd";
    public static final String DISPLAYVALUES_PREFS              = "displayvalues.prefs";
    public static final String DISPLAYVALUES_MOVE_UP            = "displayvalues.moveup";
    public static final String DISPLAYVALUES_MOVE_DOWN          = "displayvalues.movedown";
    public static final String DISPLAYVALUES_LOAD_ACTION      	= "displayvalues.load";
    public static final String DISPLAYVALUES_SAVE_ACTION      	= "displayvalues.save";
    
    // flash notices 
    public static final String DEVICE_RESTART_MSG_ID  = "devicerestart.msg";
    
    // Datalog popup menu actions
    public static final String DATALOG_ZOOM_SELECTION    = "datalog.zoomSelection";
    public static final String DATALOG_ZOOM_ALL          = "datalog.zoomAll";
    public static final String DATALOG_ZOOM_DEFAULT      = "datalog.zoomDefault";
    
    public static final String DATALOG_SELECT_ALL        = "datalog.selectAll";
    public static final String DATALOG_SELECT_NONE       = "datalog.selectNone";
    
    public static final String DATALOG_CENTER_SELECTION = "datalog.centerSelection";
    public static final String DATALOG_CLIP_TO_SELECTION = "datalog.clipToSelection";
    
    public static final String DATALOG_AVERAGE_SELECTION = "datalog.averageSelection";
    public static final String DATALOG_MIN_SELECTION     = "datalog.minSelection";
    public static final String DATALOG_MAX_SELECTION     = "datalog.maxSelection";
    
    public static final String DATALOG_ZOOM_IN_BY_FACTOR  = "datalog.zoomInByFactor";
    public static final String DATALOG_ZOOM_OUT_BY_FACTOR = "datalog.zoomOutByFactor";
    
    // Datalog GraphView popup menu actions
    
    public static final String GRAPHVIEW_REMOVE_ITEM    = "graphview.removeItem";
    public static final String GRAPHVIEW_SHOW_ITEM      = "graphview.showItem";
    public static final String GRAPHVIEW_SHOW_IN_DISPLAYALL = "graphview.showInDisplayAll";

    public static final String GRAPHVIEW_DASHED_LINE     = "graphview.dashedLine";
    public static final String GRAPHVIEW_THICK_LINE      = "graphview.thickLine";
    
    public static final String GRAPHVIEW_EDIT_ITEM_PREFS = "graphview.editItemPrefs";
    public static final String GRAPHVIEW_EDIT_GRAPH_PREFS = "graphview.editGraphPrefs";

    public static final String GRAPHVIEW_HIDE_ALL          = "graphview.hideAll";
    public static final String GRAPHVIEW_SHOW_ALL         = "graphview.showAll";
    
    public static final String GRAPHVIEW_SAVE_ALL_DEFAULTS = "graphview.saveAllDefaults";
    public static final String GRAPHVIEW_SAVE_DEFAULT_LIST= "graphview.saveDefaultList";
    
    // Graph Preferences
    public static final String GRAPHVIEW_PREFERENCES_TITLE= "graphprefs.title";

    // GraphItem Preferences
    public static final String GRAPHVIEW_ITEM_PREFERENCES_TITLE= "graphitemprefs.title";


    // ACTIONS ---- ---- ---- ---- ---- ---- ---- ---- ---- ----
    
    /** Returns the shared Action Bundle. */
    public static ResourceBundle getActionBundle() {
        return actionBundle; 
    }
    
    /**
     * Registers the given Action with the given key as lazy action using
     * the action bundle.
     * 
     * @param key      the Action's property key.
     * @param delegate the Action that substitutes the lazy action
     *                 when realized
     * @return the generated lazy action
     */
    public static Action registerLazyAction(String key, Action delegate) {
        // The action is registered as lazy, so the delegate only replaces it when it is first
        // realized.
        return ActionManager.register(
                key,
                delegate,
                getActionBundle(),
                ActionManager.LAZY);
    }

    /** Delegates to ActionManager with the given key. */
    public static Action getAction(String key) {
        return ActionManager.get(key);
    }

    /** Configures the Action with the given key from the action bundle. */
    public static void configureAction(Action action, String key) {
        if (actionBundle != null) {
            ActionReader.readAndPutValues(action, actionBundle, key);
        }
    }

    // ICONS & STRINGS ---- ---- ---- ---- ---- ---- ---- ---- ---- ----

    /** Returns the shared Resource Bundle. */
    public static ResourceBundle getResourceBundle() {
      return resourceBundle;
    }

    /** Uses the shared bundle to get the String with the given key. */
    public static String getString(String key) {
        // Returns null when there is no bundle. A key missing from a bundle that does exist still
        // throws MissingResourceException from ResourceBundle.getString.
        return resourceBundle == null ? null : resourceBundle.getString(key);
    }

    /** 
     * Uses the shared bundle to get the String with the given key. If
     * the retrieved bundle text is <code>null</code> then <code>defaultValue</code> is
     * returned.
     */
    public static String getStringDef(String key, String defaultValue) {
        // The default is used only when the bundle is missing, since getString never returns null
        // for a bundle that exists.
        String value = getString(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * Uses the shared bundle to get the String with the given key. If
     * the bundle contains arguments (of the form {0},{1},...) then
     * replace these arguments with the given arguments.
     * 
     * @param key        of the param you need to fetch
     * @param arguments  the argument items to be substituted.
     * @return the parameterised bundle message.
     */
    public static String getString(String key, Object[] arguments) {
        if (resourceBundle == null) {
            return null;
        }
        else {            
            String value = resourceBundle.getString(key);
            // MessageFormat treats single quotes as escape characters, so a literal apostrophe in
            // the bundle text must be written as two.
            MessageFormat mf = new MessageFormat(value);
            return mf.format(arguments);
        }
    }

    static String getString(String parent, String key) {
        // The key is the parent and key joined with a dot, so parent "capturedvalues" and key
        // "title" look up "capturedvalues.title".
        return resourceBundle == null 
        ? null 
                : resourceBundle.getString(parent + "." + key);
    }

}
