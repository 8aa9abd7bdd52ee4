/* Stands in for com.jgoodies.uif.splash.LogSplash of the JGoodies UIF framework (not served by any registry):
 * a splash provider without a window that logs the progress notes. */
package com.jgoodies.uif.splash;

import java.util.logging.Logger;

public class LogSplash {

    void setNote(String note, int percent) {
        Logger.getLogger(LogSplash.class.getName()).info(percent + "% " + note);
    }
}
