/* Stands in for com.jgoodies.uif.util.Modes of the JGoodies UIF framework (not served by any registry):
 * the modes NEVER and ALWAYS taken by ToolBarButton. */
package com.jgoodies.uif.util;

public final class Modes {

    public static final Modes NEVER = new Modes();
    public static final Modes ALWAYS = new Modes();

    private Modes() {
    }
}
