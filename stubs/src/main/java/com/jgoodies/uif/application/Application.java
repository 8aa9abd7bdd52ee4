/* Stands in for com.jgoodies.uif.application.Application of the JGoodies UIF framework (not served by any
 * registry), written from its callers: the running application's description, configuration, user preferences,
 * default parent frame and its start/close listeners. The application starter calls setUp(..) first. */
package com.jgoodies.uif.application;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

public final class Application {

    private static ApplicationDescription description;
    private static ApplicationConfiguration configuration;
    private static Preferences userPreferences;
    private static JFrame defaultParentFrame;
    private static final List<ApplicationAdapter> listeners = new ArrayList<ApplicationAdapter>();

    private Application() {
    }

    /** Registers the application; its user preferences live in the node named by the configuration. */
    public static void setUp(ApplicationDescription aDescription, ApplicationConfiguration aConfiguration) {
        description = aDescription;
        configuration = aConfiguration;
        userPreferences = Preferences.userRoot().node(aConfiguration.getPreferencesNodeName());
    }

    public static ApplicationDescription getDescription() {
        return description;
    }

    public static ApplicationConfiguration getConfiguration() {
        return configuration;
    }

    public static Preferences getUserPreferences() {
        return userPreferences;
    }

    public static JFrame getDefaultParentFrame() {
        return defaultParentFrame;
    }

    public static void setDefaultParentFrame(JFrame frame) {
        defaultParentFrame = frame;
    }

    public static synchronized void addApplicationListener(ApplicationAdapter listener) {
        listeners.add(listener);
    }

    private static synchronized ApplicationAdapter[] getListeners() {
        return listeners.toArray(new ApplicationAdapter[listeners.size()]);
    }

    public static void fireApplicationStarting() {
        // No listener here waits for the start: ApplicationAdapter has only applicationClosing.
    }

    /** Tells every listener that the application is closing, then ends it. */
    public static void close() {
        ApplicationEvent e = new ApplicationEvent(Application.class);
        for (ApplicationAdapter listener : getListeners()) {
            listener.applicationClosing(e);
        }
        System.exit(0);
    }

    /** A window listener that closes the application when its window is being closed. */
    public static WindowListener getApplicationCloseOnWindowClosingHandler() {
        return new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        };
    }
}
