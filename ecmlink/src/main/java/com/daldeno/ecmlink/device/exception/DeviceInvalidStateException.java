/*
 * A DeviceException subclass that adds nothing beyond the description handed to its parent
 * constructor.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceInvalidStateException extends DeviceException {
    public DeviceInvalidStateException(String description) {
        super(description);
    }
}
