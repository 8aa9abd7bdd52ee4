/* Stands in for com.jgoodies.animation.old.Animation of the old JGoodies animation framework (not served by any
 * registry; the served com.jgoodies:animation:1.2.0 has no ".old" package), written from its callers in
 * ecmlink: an animation that is set to a point in time and then paints that frame. */
package com.jgoodies.animation.old;

import java.awt.Graphics2D;

public interface Animation {

    /** Length of one run in milliseconds. */
    long duration();

    /** Sets the frame for the given time (0 <= time < duration()). */
    void animate(long time);

    /** Paints the frame set by the last animate call into (0, 0, width, height). */
    void paint(Graphics2D g, int width, int height);
}
