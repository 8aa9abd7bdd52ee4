// Stands in for the install4j installer runtime's Util (platform test used by a condition script).
package com.install4j.api;

public class Util {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
