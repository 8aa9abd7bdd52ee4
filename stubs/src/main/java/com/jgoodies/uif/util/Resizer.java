/* Stands in for com.jgoodies.uif.util.Resizer of the JGoodies UIF framework (not served by any registry),
 * written from its callers: enlarges a dialog content's preferred size to an aspect ratio (FOUR2THREE = 4:3). */
package com.jgoodies.uif.util;

import java.awt.Dimension;

import javax.swing.JComponent;

public final class Resizer {

    public static final Resizer FOUR2THREE = new Resizer(4, 3);

    private final int widthPart, heightPart;

    private Resizer(int widthPart, int heightPart) {
        this.widthPart = widthPart;
        this.heightPart = heightPart;
    }

    /** Widens or heightens the preferred size, never shrinks it, until width : height is the ratio. */
    public void resizeDialogContent(JComponent content) {
        Dimension size = content.getPreferredSize();
        if (size.width * heightPart < size.height * widthPart) {
            size.width = size.height * widthPart / heightPart;
        } else {
            size.height = size.width * heightPart / widthPart;
        }
        content.setPreferredSize(size);
    }
}
