/*
 * Pure JDK, no native library: no host volume holds the path asked for.
 */
package com.dalralin.nat;

public class VolumeNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * NativeDisk passes the NoSuchFileException as the cause.
	 */
	public VolumeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
