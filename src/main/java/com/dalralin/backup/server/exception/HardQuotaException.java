package com.dalralin.backup.server.exception;

/**
 * Thrown when a backup would pass the hard quota of its disk safe.
 */
public class HardQuotaException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; the type alone tells what happened.
	 */
	public HardQuotaException() {
		super();
	}
}
