/* Stands in for com.jgoodies.uif.osx.OSXApplicationMenu of the JGoodies UIF framework (not served by any
 * registry), written from its callers: on macOS hooks the About, Preferences and Quit actions into the
 * application menu (java.awt.Desktop) and tells which hooks are active; on other systems it does nothing. */
package com.jgoodies.uif.osx;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;

import javax.swing.Action;

import com.jgoodies.looks.LookUtils;

public final class OSXApplicationMenu {

    private static boolean registeredAbout, registeredPreferences, registeredQuit;

    private OSXApplicationMenu() {
    }

    public static void register(final Action about, final Action preferences, final Action quit) {
        if (!LookUtils.IS_OS_MAC || !Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(new AboutHandler() {
                public void handleAbout(AboutEvent e) {
                    perform(about);
                }
            });
            registeredAbout = true;
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(new PreferencesHandler() {
                public void handlePreferences(PreferencesEvent e) {
                    perform(preferences);
                }
            });
            registeredPreferences = true;
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler(new QuitHandler() {
                public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                    perform(quit);
                    response.cancelQuit(); // reached only if the quit action did not end the application
                }
            });
            registeredQuit = true;
        }
    }

    private static void perform(Action action) {
        action.actionPerformed(new ActionEvent(OSXApplicationMenu.class, ActionEvent.ACTION_PERFORMED,
                (String) action.getValue(Action.NAME)));
    }

    public static boolean isRegisteredAbout() {
        return registeredAbout;
    }

    public static boolean isRegisteredPreferences() {
        return registeredPreferences;
    }

    public static boolean isRegisteredQuit() {
        return registeredQuit;
    }
}
