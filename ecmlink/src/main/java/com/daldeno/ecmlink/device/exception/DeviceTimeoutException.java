/*
 * A DeviceException subclass with a single description-forwarding constructor and no added fields.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceTimeoutException extends DeviceException {
    public DeviceTimeoutException(String description) {
        super(description);
    }
}
