/*
 * Localized exception built from a message key with arguments, from a cause, or from both; every
 * constructor forwards unchanged to LocalizedException.
 */
package com.dalralin.backup.server.exception;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

public class StartupException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public StartupException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public StartupException(Throwable cause) {
		super(cause);
	}

	public StartupException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
