/*
 * Checked exception whose message can grow after construction. getMessage returns a separate
 * buffer that only the message-taking constructors seed, and appendText and appendLine extend it.
 */
package com.daldeno.ecmlink.util;

public class DescriptiveException extends Exception {

	StringBuffer messageBuffer = new StringBuffer();

	public DescriptiveException() {
		super();
	}
	
	public DescriptiveException(String message) {
		super(message);
		messageBuffer.append(message);
	}

	/**
	 * The buffer stays empty here, so getMessage gives an empty string rather than the cause's
	 * text.
	 */
	public DescriptiveException(Throwable e) {
		super(e);
	}

	public DescriptiveException(String message, Throwable e) {
		super(message, e);
		messageBuffer.append(message);
	}
	
	public void appendText(String text) {
		messageBuffer.append(text);
	}
	
	public void appendLine(String text) {
		if(messageBuffer.length() > 0) {
			messageBuffer.append('\n');
		}
		messageBuffer.append(text);
	}

	@Override
	public String getMessage() {
		return messageBuffer.toString();
	}
	
}
