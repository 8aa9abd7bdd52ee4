/*
 * Swing action that moves keyboard focus to the next or previous component in traversal order,
 * counted from the given component. The forward flag fixed at construction picks the direction.
 */
package com.daldeno.ecmlink.util.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;

public class FocusAction
extends AbstractAction {
    Component component;
    boolean forward;

    public FocusAction(Component component, boolean forward) {
        this.component = component;
        this.forward = forward;
    }

    public void actionPerformed(ActionEvent event) {
        if (this.forward) {
            FocusManager.getCurrentKeyboardFocusManager().focusNextComponent(this.component);
        } else {
            FocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent(this.component);
        }
    }
}
