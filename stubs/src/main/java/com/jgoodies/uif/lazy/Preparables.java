/* Stands in for com.jgoodies.uif.lazy.Preparables of the JGoodies UIF framework (not served by any registry):
 * the framework's warm-up tasks. Nothing is left for them to do here: actions read their values when they
 * are registered, the look is installed before the first window, and Swing builds defaults and menus on use. */
package com.jgoodies.uif.lazy;

public final class Preparables {

    private static final Preparable NOTHING_LEFT = new Preparable() {
        public void prepare() {
            // See the class comment.
        }
    };

    private Preparables() {
    }

    public static Preparable createEagerActionReader() {
        return NOTHING_LEFT;
    }

    public static Preparable createUIDefaultsInitializer() {
        return NOTHING_LEFT;
    }

    public static Preparable createMenuInitializer() {
        return NOTHING_LEFT;
    }

    public static Preparable createSupportedLafsReader() {
        return NOTHING_LEFT;
    }
}
