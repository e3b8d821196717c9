package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by AgentFacade when an agent can not be reached, authenticated or queried.
 */
public class AgentException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor takes a cause, so one is always passed on.
	 */
	public AgentException(Throwable cause, String msgKey) {
		super(cause, msgKey);
	}

	public AgentException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
