/* Stands in for com.jgoodies.uif.AbstractFrame of the JGoodies UIF framework (not served by any registry),
 * written from its callers in ecmlink: a main frame that builds its content, lets its subclass set up closing,
 * and keeps its bounds in the user preferences under its window id. */
package com.jgoodies.uif;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;

import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.application.ApplicationAdapter;
import com.jgoodies.uif.application.ApplicationEvent;

public abstract class AbstractFrame extends JFrame {

    private static final String[] BOUNDS_KEYS = { "x", "y", "width", "height" };

    public AbstractFrame(String title) {
        super(title);
    }

    protected abstract JComponent buildContentPane();

    /** Builds the content, sets up closing, packs and restores the stored bounds. */
    public void build() {
        setContentPane(buildContentPane());
        configureCloseOperation();
        setMinimumSize(getWindowMinimumSize());
        pack();
        restoreState();
        Application.addApplicationListener(new ApplicationAdapter() {
            public void applicationClosing(ApplicationEvent e) {
                storeState();
            }
        });
    }

    public void open() {
        setVisible(true);
    }

    public abstract Dimension getWindowMinimumSize();

    protected abstract void configureCloseOperation();

    public abstract String getWindowID();

    private Preferences getStateNode() {
        return Application.getUserPreferences().node("windows/" + getWindowID());
    }

    protected void storeState() {
        Rectangle bounds = getBounds();
        int[] values = { bounds.x, bounds.y, bounds.width, bounds.height };
        Preferences node = getStateNode();
        for (int i = 0; i < values.length; i++) {
            node.putInt(BOUNDS_KEYS[i], values[i]);
        }
    }

    /** Puts back the stored bounds; the subclass places the frame itself when none are stored. */
    protected void restoreState() {
        Preferences node = getStateNode();
        int[] values = new int[BOUNDS_KEYS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = node.getInt(BOUNDS_KEYS[i], 0);
        }
        setBounds(values[0], values[1], values[2], values[3]);
    }

    protected boolean hasStoredState() {
        return getStateNode().getInt("width", 0) > 0;
    }
}
