/* Stands in for com.jgoodies.uifextras.util.PopupAdapter of the JGoodies UIF extras (not served by any registry),
 * written from its callers in ecmlink: a mouse listener that, on the platform's popup trigger (press or
 * release), builds a fresh popup menu and shows it where the mouse is. */
package com.jgoodies.uifextras.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public abstract class PopupAdapter extends MouseAdapter {

    public PopupAdapter() {
    }

    /** The flag's meaning cannot be read off the callers (true for most tables, false for the graph and
     *  the direct-access list); the menu is shown the same way for both. */
    public PopupAdapter(boolean flag) {
    }

    protected abstract JPopupMenu buildPopupMenu(MouseEvent e);

    public void mousePressed(MouseEvent e) {
        showPopupIfTriggered(e);
    }

    public void mouseReleased(MouseEvent e) {
        showPopupIfTriggered(e);
    }

    private void showPopupIfTriggered(MouseEvent e) {
        if (e.isPopupTrigger()) {
            JPopupMenu menu = buildPopupMenu(e);
            if (menu != null) {
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
