/* Stands in for com.jgoodies.uif.component.ToolBarButton of the JGoodies UIF framework (not served by any
 * registry), written from its callers: a non-focusable tool-bar button for an action that shows the action's
 * icon, or its text when the action has no icon. */
package com.jgoodies.uif.component;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

import com.jgoodies.uif.util.Modes;

public class ToolBarButton extends JButton {

    public ToolBarButton(Action action) {
        super(action);
        setFocusable(false);
        setRolloverEnabled(true);
        setHideActionText(getIcon() != null);
    }

    protected void actionPropertyChanged(Action action, String propertyName) {
        super.actionPropertyChanged(action, propertyName);
        if (Action.SMALL_ICON.equals(propertyName)) {
            setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        }
    }

    /** NEVER: the border is not painted; ALWAYS: it is. */
    public void setBorderPaintedMode(Modes mode) {
        setBorderPainted(mode == Modes.ALWAYS);
    }

    /** ALWAYS: a wide margin around the icon; NEVER: a narrow one. */
    public void setWideMarginMode(Modes mode) {
        int gap = mode == Modes.ALWAYS ? 4 : 1;
        setMargin(new Insets(gap, gap, gap, gap));
    }
}
