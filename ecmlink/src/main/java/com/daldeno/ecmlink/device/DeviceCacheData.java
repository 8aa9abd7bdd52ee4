package com.daldeno.ecmlink.device;

/**
 * This is the parent class used to store cached data about a device.
 *
 */
public abstract class DeviceCacheData {
    /**
     * The ID of the device this data maps to.
     */
    int deviceId;

    /**
     * Creates an object with the ID numbe for the device specified.
     */
    protected DeviceCacheData(int deviceId) {
        // The ID is fixed at construction; this class has no setter for it, so a different device
        // needs a new cache object.
        this.deviceId = deviceId;
    }

    /**
     * Get device ID number.
     */
    public int getDeviceId() {
        return deviceId;
    }
}
