/*
 * Wraps any Exception in a DeviceException, using e.toString() as the message and keeping the
 * original for getNestedException; a null e throws NullPointerException in the constructor.
 */
package com.daldeno.ecmlink.device.exception;

import com.daldeno.ecmlink.device.DeviceException;

public class DeviceUnexpectedException extends DeviceException {
    Exception nestedException;

    public DeviceUnexpectedException(Exception e) {
        super(e.toString());
        this.nestedException = e;
    }
    
    public Exception getNestedException()
    {
        return nestedException;
    }
}
