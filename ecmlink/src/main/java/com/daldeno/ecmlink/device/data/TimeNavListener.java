/*
 * Receives the center, visible width and total time after each navigation change.
 */
package com.daldeno.ecmlink.device.data;

public interface TimeNavListener {
    void navigationChanged(double centerTime, double widthTime, double totalTime);
}
