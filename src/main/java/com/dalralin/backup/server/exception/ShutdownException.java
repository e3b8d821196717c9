/*
 * Localized exception built from a message key with arguments, from a cause, or from both; every
 * constructor forwards unchanged to LocalizedException.
 */
package com.dalralin.backup.server.exception;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

public class ShutdownException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public ShutdownException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public ShutdownException(Throwable cause) {
		super(cause);
	}

	public ShutdownException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
