/*
 * Holds a time selection as an anchor and an extent, where NULL_TIME in the anchor means no
 * selection, and notifies TimeSelectionListeners with both values whenever a setter changes either
 * one. The anchor may lie after the extent, and a moment selection is one where both are equal.
 * There is no batching flag, so each setter call that changes something fires its own event.
 */
package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.GenericListenerAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TimeSelectionModel {
    /**
     * Sentinel for an unset time, tested only by exact equality.
     */
    public static final double NULL_TIME = Double.MIN_VALUE;

    private final GenericListenerAdapter adapter = new GenericListenerAdapter(TimeSelectionListener.class);

    private double anchorTime = NULL_TIME;
    private double extentTime = NULL_TIME;

    public

    final void clearSelection()
    {
        setSelectionTime(NULL_TIME, NULL_TIME);
    }

    public final boolean isTimeInSelection(double time)
    {
        // Bounds are inclusive in either order: anchor 5 and extent 2 include time 3 and both
        // ends.
        if (!isSelectionActive())
            return false;
        else
            return ( (time >= anchorTime && time <= extentTime) ||
                     (time >= extentTime && time <= anchorTime) );
    }

    public final boolean isSelectionActive()
    {
        return anchorTime != NULL_TIME;
    }

    public final boolean isMomentSelection()
    {
        return anchorTime != NULL_TIME && anchorTime == extentTime;
    }

    public final double getAnchorTime()
    {
        return anchorTime;
    }

    public final double getExtentTime()
    {
        return extentTime;
    }

    public final void setAnchorTime(double val) {
        double old = this.anchorTime;
        this.anchorTime = val;
        if (this.anchorTime != old)
            fireSelectionChanged();
    }

    public final void setExtentTime(double val) {
        // With no anchor yet, setting the extent starts a moment selection at that time instead,
        // so both fields are set.
        if (this.anchorTime == NULL_TIME)
            setMomentSelection(val);
        else {
            double old = this.extentTime;
            this.extentTime = val;
            if (this.extentTime != old)
                fireSelectionChanged();
        }
    }

    public final void setMomentSelection(double time) {
        double oldAnchor = this.anchorTime;
        double oldExtent = this.extentTime;
        this.anchorTime = time;
        this.extentTime = time;
        if (this.anchorTime != oldAnchor || this.extentTime != oldExtent)
            fireSelectionChanged();
    }

    public final void setSelectionTime(double anchorTime, double extentTime)
    {
        double oldAnchor = this.anchorTime;
        double oldExtent = this.extentTime;
        this.anchorTime = anchorTime;
        this.extentTime = extentTime;
        // Comparing before firing means clearing an already empty selection sends no event.
        if (this.anchorTime != oldAnchor || this.extentTime != oldExtent)
            fireSelectionChanged();
    }

    public void addTimeSelectionListener(TimeSelectionListener listener) {
        adapter.addListener(listener);
    }

    public void removeTimeSelectionListener(TimeSelectionListener listener) {
        adapter.removeListener(listener);
    }

    private void fireSelectionChanged()
    {
        // Iterates over a copy, so listeners may register or unregister during their callback.
        List listeners = new ArrayList(adapter.getListeners());
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            TimeSelectionListener listener = (TimeSelectionListener) it.next();
            listener.selectionChanged(anchorTime, extentTime);
        }
    }
}
