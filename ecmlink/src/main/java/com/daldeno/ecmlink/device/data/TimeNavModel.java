/*
 * Tracks a time window over a recording: a center kept between 0 and the total time, a width kept
 * within adjustable min and max bounds, and the total itself. Each setter clamps its input,
 * compares it with the old value and notifies TimeNavListeners only on a real change. While the
 * changing flag is set, notifications are held back, and one is sent when the flag is cleared, so
 * a multi-step update produces a single event. Width is never clipped against the total.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.GenericListenerAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* Manages the time navigation state: center time, display width and total width.
*/
public class TimeNavModel {
    double centerTime;
    double widthTime;
    double totalWidthTime;

    double minWidthTime = 0;
    double maxWidthTime = Double.MAX_VALUE;

    boolean changing;

    private final GenericListenerAdapter adapter = new GenericListenerAdapter(TimeNavListener.class);

    public static final String PROPERTYNAME_TOTAL_WIDTH_TIME = "totalWidthTime";
    public static final String PROPERTYNAME_DISPLAY_WIDTH_TIME = "displayWidthTime";
    public static final String PROPERTYNAME_DISPLAY_CENTER_TIME = "displayCenterTime";


    public TimeNavModel()
    {
        this.centerTime = 0;
        this.widthTime = 0;
    }

    public void resetMinMaxWidth() {
        minWidthTime = 0;
        maxWidthTime = Double.MAX_VALUE;
    }

    public void setMinWidth(double minWidthSeconds) {
        minWidthTime = minWidthSeconds;
        // Re-applies the bounds to the current width and notifies listeners if the width had to
        // move.
        setWidthTime(widthTime);
    }

    public void setMaxWidth(double maxWidthSeconds) {
        maxWidthTime = maxWidthSeconds;
        setWidthTime(widthTime);
    }

    public boolean isChanging() {
        return changing;
    }

    public void setChanging(boolean val) {
        boolean os = changing;
        changing = val;
        // Only a true-to-false transition fires, so one event covers everything done while the
        // flag was set, even if nothing changed.
        if (!changing && os) {
            fireNavChanged();
        }
    }

    public double getWidthTime() {
        return widthTime;
    }

    public void setWidthTime(double widthTime) {
        widthTime = clipWidthTime(widthTime);
        double oldTime = this.widthTime;

        this.widthTime = widthTime;

        if (!changing && oldTime != this.widthTime) {
            fireNavChanged();
        }
    }


    public double getCenterTime() {
        return centerTime;
    }

    public double getDisplayStartTime() {
        // Example: center 10 and width 4 give a visible range of 8 to 12; near time 0 the start
        // can be negative.
        return centerTime - widthTime / 2;
    }

    public double getDisplayEndTime() {
        return centerTime + widthTime / 2;
    }

    public void setCenterTime(double centerTime) {
        if (centerTime < 0) centerTime = 0;
        if (centerTime > totalWidthTime) centerTime = totalWidthTime;

        double oldTime = this.centerTime;
        this.centerTime = centerTime;


        if (!changing && oldTime != centerTime) {
            fireNavChanged();
        }
    }


    /**
     * Min is applied before max, so if min exceeds max the max wins: with min 5 and max 3, a width
     * of 1 becomes 5 and then 3.
     */
    private double clipWidthTime(double widthTime) {
        if (widthTime < minWidthTime) widthTime = minWidthTime;
        if (widthTime > maxWidthTime) widthTime = maxWidthTime;
        return widthTime;
    }

    private double clipCenterTime(double centerTime) {
        if (centerTime < 0) centerTime = 0;
        if (centerTime> totalWidthTime) centerTime = totalWidthTime;
        return centerTime;
    }

    /**
     * Both values are updated before the check, so a combined change sends at most one
     * notification.
     */
    public void setCenterAndWidthTime(double centerTime, double widthTime)
    {
        centerTime = clipCenterTime(centerTime);
        double oldCenterTime = this.centerTime;
        this.centerTime = centerTime;

        widthTime = clipWidthTime(widthTime);
        double oldWidthTime = this.widthTime;
        this.widthTime = widthTime;

        if (!changing &&
                (oldCenterTime != centerTime || oldWidthTime != widthTime) ) {
            fireNavChanged();
        }
    }


    public void setCenterAndTotalWidthTime(double centerTime, double totalTime) {
        if (totalTime < 0) totalTime = 0;
        double oldTotal = this.totalWidthTime;
        // The new total is stored before the center is clipped, so the clip uses the new upper
        // limit.
        this.totalWidthTime = totalTime;

        centerTime = clipCenterTime(centerTime);
        double oldCenterTime = this.centerTime;
        this.centerTime = centerTime;

        if (!changing &&
                (oldCenterTime != centerTime || oldTotal != totalTime) ) {
            fireNavChanged();
        }
    }

    public double getTotalWidthTime() {
        return totalWidthTime;
    }

    public void setTotalWidthTime(double totalTime) {
        if (totalTime < 0) totalTime = 0;

        // Shrinking the total below the center moves the center to the new end: a total of 5 with
        // center 8 leaves both at 5.
        if (totalTime < centerTime) {
            setCenterAndTotalWidthTime(totalTime, totalTime);
        } else {
            double oldTime = this.totalWidthTime;
            this.totalWidthTime = totalTime;

            if (!changing && oldTime != totalTime) {
                fireNavChanged();
            }
        }
    }

    public final void addTimeNavListener(TimeNavListener listener) {
        adapter.addListener(listener);
    }

    public final void removeTimeNavListener(TimeNavListener listener) {
        adapter.removeListener(listener);
    }

    protected final void fireNavChanged() {
        // Copies the listener list first, so a listener that adds or removes listeners during its
        // callback does not disturb this loop.
        List listeners = new ArrayList( adapter.getListeners() );
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            TimeNavListener listener = (TimeNavListener) i.next();
            listener.navigationChanged(centerTime, widthTime, totalWidthTime);
        }
    }
}
