/* Stands in for com.jgoodies.uifextras.panel.GradientBackgroundPanel of the JGoodies UIF extras (not served by any
 * registry), written from its callers in ecmlink: a panel painted with a light gradient (white into the
 * control colour) behind its content. */
package com.jgoodies.uifextras.panel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class GradientBackgroundPanel extends JPanel {

    private final boolean horizontal;

    public GradientBackgroundPanel() {
        this.horizontal = false;
    }

    /** Wraps the content, which is made transparent so the gradient shows through it.
     *  @param horizontal true runs the gradient left to right, false top to bottom */
    public GradientBackgroundPanel(JComponent content, boolean horizontal) {
        super(new BorderLayout());
        this.horizontal = horizontal;
        content.setOpaque(false);
        add(content, BorderLayout.CENTER);
    }

    protected void paintComponent(Graphics g) {
        paintBackground(g, this, getWidth(), getHeight(), horizontal);
    }

    /** Paints only the gradient over (0, 0, width, height) of the component. */
    public static void paintBackground(Graphics g, JComponent c, int width, int height, boolean horizontal) {
        Color end = UIManager.getColor("control");
        if (end == null) {
            end = c.getBackground();
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(new GradientPaint(0, 0, Color.WHITE, horizontal ? width : 0, horizontal ? 0 : height, end));
        g2.fillRect(0, 0, width, height);
        g2.dispose();
    }
}
