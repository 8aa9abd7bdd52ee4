/* Stands in for com.jgoodies.animation.old.MovingCurtains of the old JGoodies animation framework (not served by
 * any registry), written from its caller ecmlink view/main/Animations.java: translucent vertical curtains
 * that slide across the area, each at its own pace, alternately left and right. */
package com.jgoodies.animation.old;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

public class MovingCurtains implements Animation {

    private static final Color CURTAIN = new Color(70, 110, 170, 70);
    private static final Color CLEAR = new Color(70, 110, 170, 0);

    private final int curtainCount;
    private final long period;
    private long time;

    /**
     * @param curtainCount number of curtains
     * @param speed the slowest curtain crosses the area once in 10 / speed seconds; curtain i goes i + 1 times
     */
    public MovingCurtains(int curtainCount, float speed) {
        this.curtainCount = curtainCount;
        this.period = (long) (10000 / speed);
    }

    public long duration() {
        return period;
    }

    public void animate(long time) {
        this.time = time;
    }

    public void paint(Graphics2D g, int width, int height) {
        int curtainWidth = Math.max(1, width / (curtainCount + 1));
        for (int i = 0; i < curtainCount; i++) {
            double travel = (i + 1) * (double) time / period * (i % 2 == 0 ? 1 : -1);
            double position = (double) i / curtainCount + travel;
            position -= Math.floor(position);
            int x = (int) (position * (width + curtainWidth)) - curtainWidth;
            g.setPaint(new GradientPaint(x, 0, CLEAR, x + curtainWidth / 2f, 0, CURTAIN, true));
            g.fillRect(x, 0, curtainWidth, height);
        }
    }
}
