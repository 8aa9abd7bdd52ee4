/*
 * Checked exception that carries only a message string.
 */
package com.daldeno.ecmlink;

public class AppException extends Exception {

	public AppException(String msg) {
		super(msg);
	}
}
