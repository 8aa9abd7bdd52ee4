/*
 * A separate catchable DeviceException type whose one constructor forwards a description to the
 * superclass.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceInvalidDataException extends DeviceException {
    public DeviceInvalidDataException(String description) {
        super(description);
    }
}
