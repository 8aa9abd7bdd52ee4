/* Stands in for com.jgoodies.uif.builder.PopupMenuBuilder of the JGoodies UIF framework (not served by any
 * registry), written from its callers: fills a JPopupMenu with action items, sub-menus, check/radio items
 * and separators. */
package com.jgoodies.uif.builder;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.jgoodies.uif.action.ToggleAction;

public class PopupMenuBuilder {

    private final JPopupMenu popupMenu;

    /** @param label the popup's label, may be null */
    public PopupMenuBuilder(String label) {
        this(new JPopupMenu(label));
    }

    public PopupMenuBuilder(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    public JMenuItem add(Action action) {
        return popupMenu.add(action);
    }

    public JMenuItem add(JMenuItem item) {
        return popupMenu.add(item);
    }

    public JMenuItem addToggle(ToggleAction action) {
        return popupMenu.add(action.createMenuItem());
    }

    public void addSeparator() {
        popupMenu.addSeparator();
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }
}
