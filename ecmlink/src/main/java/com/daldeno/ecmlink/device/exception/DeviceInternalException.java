/*
 * MitsuControlRecord.setScanToolMask throws this when a mask matches no single action; it holds
 * only a description.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceInternalException extends DeviceException {
    public DeviceInternalException(String description) {
        super(description);
    }
}
