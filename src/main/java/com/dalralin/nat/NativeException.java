/*
 * Pure JDK, no native library: a failure reading a host volume through java.nio.file.
 */
package com.dalralin.nat;

public class NativeException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries the failing IOException from java.nio.file as its cause.
	 */
	public NativeException(String message, Throwable cause) {
		super(message, cause);
	}
}
