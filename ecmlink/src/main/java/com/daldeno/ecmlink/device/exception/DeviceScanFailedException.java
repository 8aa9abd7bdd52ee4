/*
 * A distinct DeviceException subtype whose constructor passes its description argument unchanged
 * to the superclass.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceScanFailedException extends DeviceException {
    public DeviceScanFailedException(String description) {
        super(description);
    }
}
