/*
 * Starts the application through the install4j Unix launcher. main sets two JVM system properties,
 * then passes a fixed set of launcher properties to UnixLauncher.start, along with a main class
 * name, a mode string, an identifier string and the command-line arguments. Every value is a
 * constant, and no other state is shared.
 */
package install4j.com.daldeno.ecmlink;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class ECMLink {

    /**
     * Private, so the class is never instantiated and serves only as a static entry point.
     */
    private ECMLink() {
    }

    public static void main(String[] args) {
        // Both system properties are set before start is called, so they are already in place for
        // anything the launcher reads.
        System.setProperty("install4j.launcherId", "20");
        System.setProperty("install4j.swt", "false");

        // Hands control to the launcher and passes the caller's arguments unchanged.
        UnixLauncher.start(
            "com.daldeno.ecmlink.ECMLink",
            "launch",
            "bcc834d9",
            getProperties(),
            args
        );
    }

    // Launcher settings, keyed by install4j's numeric property ids.
    private static Properties getProperties() {
        // A new Properties object is built on each call, so no instance is shared.
        Properties properties = new Properties();

        properties.setProperty("10005", "1");
        properties.setProperty("10011", "1");
        properties.setProperty("10109", "456");
        properties.setProperty("10110", "90");
        // Set to an empty string rather than left out, so the key is still present.
        properties.setProperty("10111", "");
        properties.setProperty("10113", "8");
        properties.setProperty("10114", "255,204,0");
        properties.setProperty("10115", "500");
        properties.setProperty("10116", "592");
        properties.setProperty("10117", "115");
        properties.setProperty("10118", "version 3.46.226");
        properties.setProperty("10120", "8");
        properties.setProperty("10121", "255,204,0");
        properties.setProperty("10122", "500");
        properties.setProperty("102", "1");
        properties.setProperty("103", "/tmp/stderr.log");
        properties.setProperty("104", "1");
        properties.setProperty("105", "/tmp/stdout.log");
        properties.setProperty("106", "1");
        properties.setProperty("108", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("163", "1");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // The only entry with a named key rather than a numeric one. Its value is a bare name with
        // no directory part.
        properties.setProperty("executablePath", "ecmlink");

        return properties;
    }
}
