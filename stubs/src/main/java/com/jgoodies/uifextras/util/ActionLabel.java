/* Stands in for com.jgoodies.uifextras.util.ActionLabel of the JGoodies UIF extras (not served by any registry),
 * written from its callers in ecmlink: a borderless, link-like button that runs its Action when clicked;
 * callers change its text and colour later. */
package com.jgoodies.uifextras.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

public class ActionLabel extends JButton {

    public ActionLabel(Action action) {
        super(action);
        configure(Color.BLUE);
    }

    /** The caller passes a null action and sets the action later. */
    public ActionLabel(String text, Color color, Action action) {
        super(text);
        configure(color);
    }

    private void configure(Color color) {
        setForeground(color);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setHorizontalAlignment(LEFT);
    }
}
