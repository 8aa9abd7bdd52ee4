/* Stands in for com.jgoodies.uifextras.util.UIFactory of the JGoodies UIF extras (not served by any registry),
 * written from its callers in ecmlink: a read-only text area that looks like a label (its lines break where
 * the text has line breaks), and a bold label. */
package com.jgoodies.uifextras.util;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public final class UIFactory {

    private UIFactory() {
    }

    public static JTextArea createMultilineLabel(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBorder(null);
        area.setFont(UIManager.getFont("Label.font"));
        area.setForeground(UIManager.getColor("Label.foreground"));
        return area;
    }

    public static JLabel createBoldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }
}
