package com.daldeno.ecmlink.device.ecmlink.exception;

import com.daldeno.ecmlink.device.DeviceException;

/**
 * Thrown when the ECU refuses to enter reflash mode. The error code is the one the ECU returned:
 * 1 = engine running, 2 = ignition off, 3 = configuration not saved.
 */
public class DeviceReflashModeException extends DeviceException {
    private final int errorCode;

    /**
     * The code is stored as given; nothing here checks it against the three values listed above.
     */
    public DeviceReflashModeException(String description, int errorCode) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
