// Stands in for the install4j launcher runtime's StartupNotification: hands a later launch's parameters to the running app.
package com.install4j.api.launcher;

public class StartupNotification {

    public interface Listener {
        void startupPerformed(String parameters);
    }

    private static Listener listener;

    public static void registerStartupListener(Listener startupListener) {
        listener = startupListener;
    }

    /** Delivers a later launch's parameter string (e.g. a quoted file path) to the registered listener. */
    public static void startupPerformed(String parameters) {
        if (listener != null) {
            listener.startupPerformed(parameters);
        }
    }
}
