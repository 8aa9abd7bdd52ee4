/*
 * Its own DeviceException type, so callers can catch it separately; it only forwards a description
 * message.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceUnsupportedOperationException extends DeviceException {
    public DeviceUnsupportedOperationException(String description) {
        super(description);
    }
}
