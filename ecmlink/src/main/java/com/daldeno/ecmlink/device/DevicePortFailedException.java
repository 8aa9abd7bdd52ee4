package com.daldeno.ecmlink.device;

/**
 * Thrown when the port cannot be set up for the device, e.g. it refuses the bitrate.
 */
public class DevicePortFailedException extends DeviceException {
    /**
     * The description is passed unchanged to DeviceException as the message.
     */
    public DevicePortFailedException(String description) {
        super(description);
    }
}
