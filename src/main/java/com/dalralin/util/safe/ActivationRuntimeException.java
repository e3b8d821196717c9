package com.dalralin.util.safe;

import java.io.Serializable;

/**
 * Thrown by the key helpers (RsaKeyUtil). Despite its name it is checked: it extends
 * ActivationException, which callers such as AgentAuthenticationWorker catch.
 */
public class ActivationRuntimeException extends ActivationException {

	private static final long serialVersionUID = 1L;

	/**
	 * A Throwable after the key stays a format argument; pass it first to make it the cause.
	 */
	public ActivationRuntimeException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public ActivationRuntimeException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
