/* Stands in for com.jgoodies.uifextras.util.ThinBevelBorder of the JGoodies UIF extras (not served by any
 * registry), written from its callers in ecmlink: a bevel border one pixel wide (RAISED or LOWERED). */
package com.jgoodies.uifextras.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.BevelBorder;

public class ThinBevelBorder extends BevelBorder {

    public ThinBevelBorder(int bevelType) {
        super(bevelType);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(1, 1, 1, 1);
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        boolean raised = bevelType == RAISED;
        g.setColor(raised ? getHighlightOuterColor(c) : getShadowOuterColor(c));
        g.drawLine(x, y, x + width - 2, y);
        g.drawLine(x, y, x, y + height - 2);
        g.setColor(raised ? getShadowOuterColor(c) : getHighlightOuterColor(c));
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }
}
