// Stands in for the install4j launcher runtime's UnixLauncher: starts the application's main class.
package com.install4j.runtime.launcher;

import java.util.Properties;

public class UnixLauncher {

    /** Calls mainClass.main(args); mode, id and the launcher settings are not used. */
    public static void start(String mainClass, String mode, String id, Properties properties, String[] args) {
        try {
            Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + mainClass, e);
        }
    }
}
