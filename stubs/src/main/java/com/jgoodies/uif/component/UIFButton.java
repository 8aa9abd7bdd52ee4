/* Stands in for com.jgoodies.uif.component.UIFButton of the JGoodies UIF framework (not served by any registry),
 * written from its callers: a JButton that can be made narrow (small margins). */
package com.jgoodies.uif.component;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.UIManager;

public class UIFButton extends JButton {

    public UIFButton(Action action) {
        super(action);
    }

    public UIFButton(String text) {
        super(text);
    }

    public void setNarrow(boolean narrow) {
        setMargin(narrow ? new Insets(1, 2, 1, 2) : UIManager.getInsets("Button.margin"));
    }
}
