/* Stands in for com.jgoodies.uifextras.convenience.SetupManager of the JGoodies UIF extras (not served by any
 * registry), written from its callers in ecmlink (ECMLink, MainModel, SetupWelcomePanel): holds the setup
 * wizard's welcome page and counts the application's uses in the user preferences; no use counted yet means
 * first run, when DefaultApplicationStarter.checkSetup() shows the welcome page. */
package com.jgoodies.uifextras.convenience;

import javax.swing.JComponent;

import com.jgoodies.uif.application.Application;

public final class SetupManager {

    /** A wizard page; build(content) lays the page out with the wizard's own content (its buttons) in it. */
    public interface WizardPanel {
        void build(JComponent content);
    }

    private static final String USAGE_COUNT_KEY = "setup.usageCount";

    private static WizardPanel welcomePanel;

    private SetupManager() {
    }

    public static void setWelcomePanel(WizardPanel panel) {
        welcomePanel = panel;
    }

    /** Counts one more use of the application; called once per session. */
    public static void incrementUsageCounter() {
        Application.getUserPreferences().putInt(USAGE_COUNT_KEY, getUsageCount() + 1);
    }

    static WizardPanel getWelcomePanel() {
        return welcomePanel;
    }

    static int getUsageCount() {
        return Application.getUserPreferences().getInt(USAGE_COUNT_KEY, 0);
    }
}
