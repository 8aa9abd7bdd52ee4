/* Stands in for com.jgoodies.animation.old.AnimatedPanel of the old JGoodies animation framework (not served by
 * any registry), written from its caller ecmlink view/main/MainAboutToolPanel.java: a transparent panel that
 * paints an Animation, its frames driven by the served com.jgoodies:animation:1.2.0 Animator (Swing timer). */
package com.jgoodies.animation.old;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

import com.jgoodies.animation.AbstractAnimation;
import com.jgoodies.animation.Animations;
import com.jgoodies.animation.Animator;

public class AnimatedPanel extends JPanel {

    private static final int FRAMES_PER_SECOND = 25;

    private final Animation animation;
    private final Animator animator;

    /** @param repeat true runs the animation over and over, false once, keeping its last frame */
    public AnimatedPanel(Animation animation, boolean repeat) {
        this.animation = animation;
        setOpaque(false);
        com.jgoodies.animation.Animation frames = new AbstractAnimation(animation.duration(), true) {
            protected void applyEffect(long time) {
                AnimatedPanel.this.animation.animate(time);
                repaint();
            }
        };
        animator = new Animator(repeat ? Animations.repeat(Float.POSITIVE_INFINITY, frames) : frames,
                FRAMES_PER_SECOND);
    }

    /** A listener for the component holding this panel: runs the animation while that is shown. */
    public ComponentListener createStartStopListener() {
        return new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                animator.start();
            }

            public void componentHidden(ComponentEvent e) {
                animator.stop();
            }
        };
    }

    public void stop() {
        animator.stop();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        animation.paint(g2, getWidth(), getHeight());
        g2.dispose();
    }
}
