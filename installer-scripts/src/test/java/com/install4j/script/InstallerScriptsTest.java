/*
 * Runs the project's condition scripts I4jScript_Internal_NN directly, passing a VariableContext
 * and dummy action, screen or form arguments. Between runs the test changes installer variables,
 * the unattended flag and the os.name and os.version system properties, then checks each answer or
 * the checkbox's visibility. The system properties are copied when each test instance is made and
 * put back after each test, so changed OS values do not reach other tests.
 */
package com.install4j.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.VariableContext;

import java.util.Properties;

import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Test;

public class InstallerScriptsTest {

    /**
     * JUnit 4 makes a new instance for each test method, so this snapshot is taken before each
     * test's own setProperty calls.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    /**
     * A fresh context per test keeps variables set in one test out of the others.
     */
    private final VariableContext context = new VariableContext();
    /**
     * An empty action is enough, since the scripts only receive it as their second argument.
     */
    private final InstallAction action = new InstallAction() { };

    @After
    public void restoreSystemProperties() {
        System.setProperties(saved);
    }

    @Test
    public void updateActionRunsOnlyWhenConfirmedElseScreenShows() throws Exception {
        InstallerScreen screen = new InstallerScreen() { };
        // Scripts 45 and 46 answer opposite ways on sys.confirmedUpdateInstallation: while it is
        // unset the action is skipped and the screen is shown, and when it is TRUE the reverse
        // holds.
        assertEquals(false, new I4jScript_Internal_45().evaluate(new Object[] {context, action}));
        assertEquals(true, new I4jScript_Internal_46().evaluate(new Object[] {context, screen}));
        context.setVariable("sys.confirmedUpdateInstallation", Boolean.TRUE);
        assertEquals(true, new I4jScript_Internal_45().evaluate(new Object[] {context, action}));
        assertEquals(false, new I4jScript_Internal_46().evaluate(new Object[] {context, screen}));
    }

    @Test
    public void quickLaunchCheckboxVisibleOnlyOnWindows() throws Exception {
        JCheckBox checkBox = new JCheckBox();
        // The method reference routes FormComponent.setVisible to the real checkbox, so the
        // script's effect can be asserted.
        FormComponent component = checkBox::setVisible;
        Object[] args = {context, component, new FormEnvironment() { }, checkBox};
        // Only an os.name starting with "Windows" makes the checkbox visible; with "Linux" it is
        // hidden.
        System.setProperty("os.name", "Linux");
        new I4jScript_Internal_48().evaluate(args);
        assertFalse(checkBox.isVisible());
        System.setProperty("os.name", "Windows 10");
        new I4jScript_Internal_48().evaluate(args);
        assertTrue(checkBox.isVisible());
    }

    @Test
    public void optionalActionsRunOnlyWhenChosen() throws Exception {
        Object[] args = {context, action};
        // Variables may hold the text "true" or Boolean.TRUE; both count as set for these scripts.
        context.setVariable("createQuicklaunchIconAction", "true");
        assertEquals(true, new I4jScript_Internal_50().evaluate(args));
        assertEquals(false, new I4jScript_Internal_52().evaluate(args));
        context.setVariable("clearPrefsAction", "true");
        assertEquals(true, new I4jScript_Internal_52().evaluate(args));
        assertEquals(false, new I4jScript_Internal_55().evaluate(args));
        context.setVariable("executeLauncherAction", Boolean.TRUE);
        assertEquals(true, new I4jScript_Internal_55().evaluate(args));
        // Unattended mode turns script 55 off even though executeLauncherAction is still TRUE.
        context.setUnattended(true);
        assertEquals(false, new I4jScript_Internal_55().evaluate(args));
    }

    @Test
    public void macActionsSplitByOsVersion() throws Exception {
        Object[] args = {context, action};
        System.setProperty("os.name", "Mac OS X");
        // With 10.5.8, script 53 answers true and 54 false; with 10.6.3 the answers swap. On Linux
        // both answer false whatever the version.
        System.setProperty("os.version", "10.5.8");
        assertEquals(true, new I4jScript_Internal_53().evaluate(args));
        assertEquals(false, new I4jScript_Internal_54().evaluate(args));
        System.setProperty("os.version", "10.6.3");
        assertEquals(false, new I4jScript_Internal_53().evaluate(args));
        assertEquals(true, new I4jScript_Internal_54().evaluate(args));
        System.setProperty("os.name", "Linux");
        assertEquals(false, new I4jScript_Internal_53().evaluate(args));
        assertEquals(false, new I4jScript_Internal_54().evaluate(args));
    }
}
