/* Stands in for com.jgoodies.uif.action.ActionReader of the JGoodies UIF framework (not served by any registry),
 * written from its callers: copies an action's display values from an Action bundle, keys <id>.label ('&' marks
 * the mnemonic), <id>.tooltip, <id>.icon (class-path image) and <id>.accelerator (KeyStroke syntax).
 * A missing bundle or label falls back to the id; every call overwrites the values read before. */
package com.jgoodies.uif.action;

import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public final class ActionReader {

    private ActionReader() {
    }

    public static void readAndPutValues(Action action, ResourceBundle bundle, String id) {
        String label = getString(bundle, id + ".label", id);
        int index = label.indexOf('&');
        Integer mnemonic = null;
        if (index >= 0 && index + 1 < label.length()) {
            label = label.substring(0, index) + label.substring(index + 1);
            mnemonic = Integer.valueOf(KeyEvent.getExtendedKeyCodeForChar(label.charAt(index)));
        }
        action.putValue(Action.NAME, label);
        action.putValue(Action.MNEMONIC_KEY, mnemonic);
        String shortLabel = label.endsWith("...") ? label.substring(0, label.length() - 3) : label;
        action.putValue(Action.SHORT_DESCRIPTION, getString(bundle, id + ".tooltip", shortLabel));
        action.putValue(Action.SMALL_ICON, readIcon(getString(bundle, id + ".icon", null)));
        String accelerator = getString(bundle, id + ".accelerator", null);
        action.putValue(Action.ACCELERATOR_KEY, accelerator == null ? null : KeyStroke.getKeyStroke(accelerator));
    }

    /** Returns the bundle's string for the key, or the default if the bundle or the key is missing. */
    public static String getString(ResourceBundle bundle, String key, String defaultValue) {
        if (bundle == null) {
            return defaultValue;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    /** Loads an image from the class path, the context class loader first; null if there is none. */
    public static ImageIcon readIcon(String path) {
        if (path == null) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(path);
        if (url == null) {
            url = ActionReader.class.getClassLoader().getResource(path);
        }
        return url == null ? null : new ImageIcon(url);
    }
}
