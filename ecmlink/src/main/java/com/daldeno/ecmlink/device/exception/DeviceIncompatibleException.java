/*
 * Defines a DeviceException subtype that carries only a description, passed straight to
 * DeviceException.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceIncompatibleException extends DeviceException {
    public DeviceIncompatibleException(String description) {
        super(description);
    }
}
