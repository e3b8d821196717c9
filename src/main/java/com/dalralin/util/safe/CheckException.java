package com.dalralin.util.safe;

/**
 * Thrown when a key file or a licence check finds malformed or unexpected content.
 */
public class CheckException extends ActivationException {

	private static final long serialVersionUID = 1L;

	public CheckException(String msgKey) {
		// Carries an empty argument list and no cause.
		super(msgKey);
	}

	public CheckException(String msgKey, Throwable cause) {
		super(msgKey, cause);
	}
}
