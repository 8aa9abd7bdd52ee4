/*
 * A distinct device failure type that stores nothing beyond the description given to
 * DeviceException.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DevicePortClosedException extends DeviceException {
    public DevicePortClosedException(String description) {
        super(description);
    }
}
