/* Stands in for com.jgoodies.uif.builder.MenuBuilder of the JGoodies UIF framework (not served by any registry),
 * written from its callers: fills a JMenu with action items, check/radio items and separators (through the
 * menu's own popup, so PopupMenuBuilder's adding serves both). */
package com.jgoodies.uif.builder;

import javax.swing.JMenu;

public class MenuBuilder extends PopupMenuBuilder {

    private final JMenu menu;

    public MenuBuilder(String text, char mnemonic) {
        this(new JMenu(text));
        menu.setMnemonic(mnemonic);
    }

    public MenuBuilder(JMenu menu) {
        super(menu.getPopupMenu());
        this.menu = menu;
    }

    public JMenu getMenu() {
        return menu;
    }
}
