/*
 * Declares one no-argument operation, activate, for implementers to supply.
 */
package com.daldeno.ecmlink.util;

public interface ActivateableInterface {

	public void activate();
}
