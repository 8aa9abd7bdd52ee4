package com.daldeno.ecmlink.device.ecmlink.exception;

/**
 * This exception is thrown when configuration data needs to be saved before reflashing.
 */
public class DeviceReflashConfigException extends DeviceReflashModeException {
    public DeviceReflashConfigException() {
        // The value 3 is passed to the DeviceReflashModeException constructor along with the
        // message.
        super("Configuration data needs to be saved first", 3);
    }
}
