package com.dalralin.util.safe;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a licence key, a key pair or a session key can not be read, checked or made.
 */
public class ActivationException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	/**
	 * Tamper flag, starts at 0. Main and DataProtectionPolicyTask read it and raise it on their
	 * abort paths.
	 */
	public static int lastErrorCode = 0;

	/**
	 * A Throwable passed second picks the cause constructor below, not varArgs.
	 */
	public ActivationException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	/**
	 * Arguments are reordered for LocalizedException, which takes the cause first.
	 */
	public ActivationException(String msgKey, Throwable cause) {
		super(cause, msgKey);
	}

	public ActivationException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
