package com.daldeno.ecmlink.device;

/**
 * Base for any exception thrown by the device connection system.
 *
 */
public abstract class DeviceException extends Exception {
	/**
	 * Creates an exception without a message.
	 */
	public DeviceException() {
		// Subclasses supply the concrete error type; the base is abstract so callers can catch
		// every device failure with one clause.
		super();
	}

	/**
	 * Creates an exception with the given message.
	 * 
	 * @param arg0
	 *            The detail message.
	 */
	public DeviceException(String arg0) {
		super(arg0);
	}

}
