/*
 * Receives the anchor and extent times after each selection change.
 */
package com.daldeno.ecmlink.device.data;

public interface TimeSelectionListener {
    void selectionChanged(double anchorTime, double extentTime);
}
