/* Stands in for com.jgoodies.uifextras.convenience.DefaultApplicationStarter of the JGoodies UIF extras (not
 * served by any registry), written from its subclass ECMLink in ecmlink: boot() configures logging, sets the
 * Application up (description, configuration, user preferences), puts back the look the user chose, configures
 * the splash and hands over to launchApplication(), which creates the frame, actions and runs checkSetup() in
 * its own order. */
package com.jgoodies.uifextras.convenience;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.application.ApplicationConfiguration;
import com.jgoodies.uif.application.ApplicationDescription;
import com.jgoodies.uif.splash.Splash;
import com.jgoodies.uifextras.laf.LafChoiceModel;

public abstract class DefaultApplicationStarter {

    public void boot(ApplicationDescription description, ApplicationConfiguration configuration) {
        configureLogging();
        Application.setUp(description, configuration);
        LafChoiceModel.installStoredLook();
        configureSplash();
        Splash.setNote("Starting " + description.getName() + "\u2026", 10);
        launchApplication();
    }

    /** Hook: set up logging; java.util.logging's own configuration is kept by default. */
    protected void configureLogging() {
    }

    /** Hook: choose the splash provider; without one the start-up notes go nowhere. */
    protected void configureSplash() {
    }

    protected abstract void launchApplication();

    /**
     * On the first run (no use counted yet by SetupManager) shows the setup welcome page in a modal dialog owned
     * by the default parent frame, and waits until the user finishes it.
     */
    protected void checkSetup() {
        SetupManager.WizardPanel page = SetupManager.getWelcomePanel();
        if (page == null || SetupManager.getUsageCount() > 0) {
            return;
        }
        final JDialog dialog = new JDialog(Application.getDefaultParentFrame(),
                Application.getDescription().getName() + " Setup", true);
        JButton finish = new JButton("Finish");
        finish.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JComponent content = ButtonBarFactory.buildRightAlignedBar(finish);
        content.setOpaque(false);
        page.build(content);
        dialog.setContentPane((Container) page);
        dialog.getRootPane().setDefaultButton(finish);
        dialog.pack();
        dialog.setLocationRelativeTo(Application.getDefaultParentFrame());
        dialog.setVisible(true);
    }
}
