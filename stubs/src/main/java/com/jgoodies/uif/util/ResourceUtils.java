/* Stands in for com.jgoodies.uif.util.ResourceUtils of the JGoodies UIF framework (not served by any registry),
 * written from its callers: reads strings and icons (class-path image paths) from the application's global
 * bundle <resource path of the Application's configuration>Resource. Before the application is set up, or
 * when the bundle or key is missing, the answer is null. */
package com.jgoodies.uif.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import com.jgoodies.uif.action.ActionReader;
import com.jgoodies.uif.application.Application;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(String key) {
        return ActionReader.getString(getBundle("Resource"), key, null);
    }

    public static ImageIcon getIcon(String key) {
        return ActionReader.readIcon(getString(key));
    }

    /** The bundle <resource path of the configuration><kind>, e.g. kind "Action" (ActionManager's default). */
    public static ResourceBundle getBundle(String kind) {
        if (Application.getConfiguration() == null) {
            return null;
        }
        String name = (Application.getConfiguration().getResourcePath() + kind).replace('/', '.');
        try {
            return ResourceBundle.getBundle(name, Locale.getDefault(), Thread.currentThread().getContextClassLoader());
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
