/* Stands in for com.jgoodies.uif.splash.Splash of the JGoodies UIF framework (not served by any registry),
 * written from its callers: passes start-up progress notes to the splash provider, if one is set. */
package com.jgoodies.uif.splash;

public final class Splash {

    private static LogSplash provider;

    private Splash() {
    }

    public static void setProvider(LogSplash aProvider) {
        provider = aProvider;
    }

    public static void setNote(String note, int percent) {
        if (provider != null) {
            provider.setNote(note, percent);
        }
    }
}
