/* Stands in for com.jgoodies.uif.action.ToggleAction of the JGoodies UIF framework (not served by any registry),
 * written from its callers: a check or radio action bound to a ValueModel. Its selected state (Action.SELECTED_KEY,
 * which Swing's toggle buttons and check/radio menu items follow) mirrors the model; selecting writes the model. */
package com.jgoodies.uif.action;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import com.jgoodies.binding.value.ValueModel;

public class ToggleAction extends AbstractAction {

    private final ValueModel model;
    /** The value a radio action writes; null for a check action. */
    private final Object choice;

    private ToggleAction(ValueModel model, Object choice) {
        this.model = model;
        this.choice = choice;
        model.addValueChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ToggleAction.super.putValue(SELECTED_KEY, Boolean.valueOf(isSelectedInModel()));
            }
        });
        super.putValue(SELECTED_KEY, Boolean.valueOf(isSelectedInModel()));
    }

    /** An action that is selected while the model holds Boolean.TRUE; toggling writes TRUE or FALSE. */
    public static ToggleAction createCheck(ValueModel model) {
        return new ToggleAction(model, null);
    }

    /** An action that is selected while the model holds the choice; selecting writes the choice. */
    public static ToggleAction createRadio(ValueModel model, Object choice) {
        return new ToggleAction(model, choice);
    }

    private boolean isSelectedInModel() {
        return choice == null ? Boolean.TRUE.equals(model.getValue()) : choice.equals(model.getValue());
    }

    /** Writes a new selected state into the model; the action then shows what the model holds. */
    public void putValue(String key, Object newValue) {
        if (SELECTED_KEY.equals(key) && model != null) {
            boolean selected = Boolean.TRUE.equals(newValue);
            // Stored first, so that a refused change (a selected radio clicked again) is undone below.
            super.putValue(key, Boolean.valueOf(selected));
            if (choice == null) {
                model.setValue(Boolean.valueOf(selected));
            } else if (selected) {
                model.setValue(choice);
            }
            newValue = Boolean.valueOf(isSelectedInModel());
        }
        super.putValue(key, newValue);
    }

    public void actionPerformed(ActionEvent e) {
        // The button or menu item has already set SELECTED_KEY, which wrote the model.
    }

    /** A check-box or radio-button menu item for this action. */
    public JMenuItem createMenuItem() {
        return choice == null ? new JCheckBoxMenuItem(this) : new JRadioButtonMenuItem(this);
    }
}
