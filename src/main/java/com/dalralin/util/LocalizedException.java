/*
 * An exception that carries a message key and its arguments rather than a finished message. The
 * key also becomes the Throwable's message, and every constructor delegates to the five-argument
 * form.
 */
package com.dalralin.util;

import java.io.Serializable;

/**
 * An exception whose message is a message key with its arguments, formatted where it is shown.
 */
public class LocalizedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String msgKey;
	private final Serializable[] varArgs;

	public LocalizedException(String msgKey) {
		this(null, msgKey);
	}

	public LocalizedException(String msgKey, Serializable... varArgs) {
		this(null, msgKey, varArgs);
	}

	public LocalizedException(Throwable cause) {
		// Uses the cause's own message as the key; a null cause gives a null key.
		this(cause, cause == null ? null : cause.getMessage());
	}

	public LocalizedException(Throwable cause, String msgKey) {
		this(cause, msgKey, new Serializable[0]);
	}

	public LocalizedException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(msgKey, cause);
		this.msgKey = msgKey;
		// A null argument array, as when null is passed explicitly for the varargs, is replaced by
		// an empty array, so getVarArgs never returns null.
		this.varArgs = varArgs == null ? new Serializable[0] : varArgs;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public Serializable[] getVarArgs() {
		return varArgs;
	}
}
