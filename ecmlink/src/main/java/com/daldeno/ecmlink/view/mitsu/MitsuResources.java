/*
 * Holds the Mitsu action and text resource bundles, which a static initializer loads once. Static
 * helpers configure and register Swing actions through the JGoodies action classes and look up
 * plain or formatted strings. When a bundle is null, the string helpers return null and
 * configureAction does nothing.
 */
package com.daldeno.ecmlink.view.mitsu;

import com.daldeno.ecmlink.util.FileUtils;
import com.jgoodies.uif.action.ActionManager;
import com.jgoodies.uif.action.ActionReader;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;

public class MitsuResources {
    static ResourceBundle actionBundle;
    static ResourceBundle resourceBundle;

    static {
        actionBundle = FileUtils.getActionBundleForClass(MitsuResources.class);
        resourceBundle = FileUtils.getResourceBundleForClass(MitsuResources.class);
    }

    public static final String MITSU_CONNECT_ID = "mitsuConnect";
    public static final String MITSU_DISCONNECT_ID = "mitsuDisconnect";
    public static final String MITSU_CONFIGURE_ID = "mitsuConfigure";

    public static final String MITSU_CONNECTION_SETTINGS_HELP_ID = "mitsu.connectionsettings";

    public static void configureAction(Action action, String name) {
        if (actionBundle != null) {
            ActionReader.readAndPutValues(action, actionBundle, name);
        }
    }

    public static ResourceBundle getActionBundle() {
        return actionBundle;
    }

    public static void registerLazyAction(String id, Action action) {
        ActionManager.register(id, action, getActionBundle(), ActionManager.LAZY);
    }

    public static Action getAction(String id) {
        return ActionManager.get(id);
    }

    public static ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public static String getString(String id) {
        return resourceBundle == null ? null : resourceBundle.getString(id);
    }

    /**
     * Looks up the pattern and fills it in with MessageFormat. For example, pattern "{0} of {1}"
     * with args {2, 5} gives "2 of 5". A missing key throws MissingResourceException from
     * ResourceBundle.getString.
     */
    public static String getString(String id, Object[] args) {
        if (resourceBundle == null) return null;
        String s = resourceBundle.getString(id);
        MessageFormat mf = new MessageFormat(s);
        return mf.format(args);
    }

    /**
     * Builds the lookup key as key + "." + id, so key "status" with id "ok" looks up "status.ok".
     */
    public static String getString(String key, String id) {
        return resourceBundle == null ? null : resourceBundle.getString(key + "." + id);
    }
}
