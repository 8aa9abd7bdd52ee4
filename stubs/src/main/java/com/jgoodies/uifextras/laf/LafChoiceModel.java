/* Stands in for com.jgoodies.uifextras.laf.LafChoiceModel of the JGoodies UIF extras (not served by any
 * registry), written from its caller ecmlink view/preferences/PreferencesDialog.java: a buffered choice of
 * look and feel and Plastic theme. When the dialog's trigger commits, the chosen look is installed in every open
 * window and kept in the user preferences; a flush drops the choice. installStoredLook() puts it back at start. */
package com.jgoodies.uifextras.laf;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticTheme;
import com.jgoodies.uif.application.Application;

public class LafChoiceModel {

    private static final String LOOK_KEY = "lookAndFeel";
    private static final String THEME_KEY = "plasticTheme";

    /** Look class name -> shown name, for the looks this system supports. */
    private final Map<String, String> lookNames = new LinkedHashMap<String, String>();
    private final List<PlasticTheme> themes = new ArrayList<PlasticTheme>();
    private final ValueModel lookChoice;
    private final ValueModel themeChoice;

    public LafChoiceModel(ValueModel triggerChannel) {
        List<String> candidates = new ArrayList<String>();
        candidates.add(Options.PLASTICXP_NAME);
        candidates.add(Options.PLASTIC3D_NAME);
        candidates.add(Options.PLASTIC_NAME);
        candidates.add(Options.JGOODIES_WINDOWS_NAME);
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            candidates.add(info.getClassName());
        }
        for (String className : candidates) {
            LookAndFeel look = createLook(className);
            if (look != null && look.isSupportedLookAndFeel() && !lookNames.containsKey(className)) {
                lookNames.put(className, look.getName());
            }
        }
        for (Object theme : PlasticLookAndFeel.getInstalledThemes()) {
            themes.add((PlasticTheme) theme);
        }
        lookChoice = new BufferedValueModel(
                new ValueHolder(UIManager.getLookAndFeel().getClass().getName()), triggerChannel);
        themeChoice = new BufferedValueModel(
                new ValueHolder(findTheme(PlasticLookAndFeel.getPlasticTheme().getClass().getName())), triggerChannel);
        triggerChannel.addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (Boolean.TRUE.equals(evt.getNewValue())) {
                    applyChoice();
                }
            }
        });
    }

    ValueModel getLookChoice() { return lookChoice; }
    ValueModel getThemeChoice() { return themeChoice; }
    List<String> getLookClassNames() { return new ArrayList<String>(lookNames.keySet()); }
    String getLookName(String className) { return lookNames.get(className); }
    List<PlasticTheme> getThemes() { return themes; }

    static boolean isPlastic(String lookClassName) {
        return lookClassName != null && lookClassName.startsWith("com.jgoodies.looks.plastic.");
    }

    /** Installs the look and theme the user chose in an earlier session, if any; call before building windows. */
    public static void installStoredLook() {
        Preferences prefs = Application.getUserPreferences();
        String lookClassName = prefs.get(LOOK_KEY, null);
        if (lookClassName != null) {
            PlasticTheme theme = null;
            for (Object t : PlasticLookAndFeel.getInstalledThemes()) {
                if (t.getClass().getName().equals(prefs.get(THEME_KEY, null))) {
                    theme = (PlasticTheme) t;
                }
            }
            install(lookClassName, theme);
        }
    }

    /** Sets the look and (for Plastic looks) theme globally; answers false if the look cannot be loaded. */
    static boolean install(String lookClassName, PlasticTheme theme) {
        LookAndFeel look = createLook(lookClassName);
        if (look == null) {
            return false;
        }
        if (theme != null) {
            PlasticLookAndFeel.setPlasticTheme(theme);
        }
        try {
            UIManager.setLookAndFeel(look);
            return true;
        } catch (Exception e) {
            Logger.getLogger(LafChoiceModel.class.getName()).log(Level.WARNING, "Cannot set " + lookClassName, e);
            return false;
        }
    }

    static LookAndFeel createLook(String className) {
        try {
            return (LookAndFeel) Class.forName(className).newInstance();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private PlasticTheme findTheme(String themeClassName) {
        for (PlasticTheme theme : themes) {
            if (theme.getClass().getName().equals(themeClassName)) {
                return theme;
            }
        }
        return themes.isEmpty() ? null : themes.get(0);
    }

    private void applyChoice() {
        String lookClassName = (String) lookChoice.getValue();
        PlasticTheme theme = (PlasticTheme) themeChoice.getValue();
        boolean sameLook = lookClassName.equals(UIManager.getLookAndFeel().getClass().getName());
        boolean sameTheme = theme == null
                || theme.getClass() == PlasticLookAndFeel.getPlasticTheme().getClass() || !isPlastic(lookClassName);
        if ((sameLook && sameTheme) || !install(lookClassName, theme)) {
            return;
        }
        Preferences prefs = Application.getUserPreferences();
        prefs.put(LOOK_KEY, lookClassName);
        if (theme != null) {
            prefs.put(THEME_KEY, theme.getClass().getName());
        }
        for (Window window : Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(window);
        }
    }
}
