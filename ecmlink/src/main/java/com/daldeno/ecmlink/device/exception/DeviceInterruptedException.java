/*
 * A DeviceException subtype with no state of its own; the description goes to DeviceException.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceInterruptedException extends DeviceException {
    public DeviceInterruptedException(String description) {
        super(description);
    }
}
