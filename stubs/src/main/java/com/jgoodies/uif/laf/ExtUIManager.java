/* Stands in for com.jgoodies.uif.laf.ExtUIManager of the JGoodies UIF framework (not served by any registry),
 * written from its callers: installs the look and feel that the given strategy chooses. */
package com.jgoodies.uif.laf;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

public final class ExtUIManager {

    private ExtUIManager() {
    }

    /** Sets the look now; call it before any window is built. A look that fails to load keeps the current one. */
    public static void setLookChoiceStrategy(LookChoiceStrategies strategy) {
        try {
            UIManager.setLookAndFeel(strategy.getLookClassName());
        } catch (Exception e) {
            Logger.getLogger(ExtUIManager.class.getName()).log(Level.WARNING, "Could not set the look and feel", e);
        }
    }
}
