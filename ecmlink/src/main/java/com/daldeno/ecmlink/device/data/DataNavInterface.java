package com.daldeno.ecmlink.device.data;

/**
 * Capable of returning time offsets of next and previous data items.
 */
public interface DataNavInterface {
    public double getPreviousDataTime(double msTime);
    public double getNextDataTime(double msTime);
}
