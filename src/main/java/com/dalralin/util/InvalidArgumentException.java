package com.dalralin.util;

import java.io.Serializable;

/**
 * Thrown when an argument has a value the method does not know.
 */
public class InvalidArgumentException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * A Throwable among varArgs stays a format argument, not the cause.
	 */
	public InvalidArgumentException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}
}
