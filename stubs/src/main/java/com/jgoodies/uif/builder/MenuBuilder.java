/* Stands in for com.jgoodies.uif.builder.MenuBuilder of the JGoodies UIF framework (not served by any registry),
 * written from its callers: fills a JMenu with action items, check/radio items and separators. */
package com.jgoodies.uif.builder;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import com.jgoodies.uif.action.ToggleAction;

public class MenuBuilder {

    private final JMenu menu;

    public MenuBuilder(String text, char mnemonic) {
        this(new JMenu(text));
        menu.setMnemonic(mnemonic);
    }

    public MenuBuilder(JMenu menu) {
        this.menu = menu;
    }

    public JMenuItem add(Action action) {
        return menu.add(action);
    }

    public JMenuItem addToggle(ToggleAction action) {
        return menu.add(action.createMenuItem());
    }

    public void addSeparator() {
        menu.addSeparator();
    }

    public JMenu getMenu() {
        return menu;
    }
}
