/* Stands in for com.jgoodies.uif.AbstractView of the JGoodies UIF framework (not served by any registry),
 * written from its callers in ecmlink: a view builds its panel once and hands out the same one. */
package com.jgoodies.uif;

import javax.swing.JComponent;

public abstract class AbstractView {

    private JComponent panel;

    protected abstract JComponent buildPanel();

    public JComponent getPanel() {
        if (panel == null) {
            panel = buildPanel();
        }
        return panel;
    }
}
