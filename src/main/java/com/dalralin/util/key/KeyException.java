package com.dalralin.util.key;

/**
 * Thrown by the licence server's remote calls.
 */
public class KeyException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; no constructor takes a cause.
	 */
	public KeyException(String message) {
		super(message);
	}
}
