/*
 * Exception raised by agent workers and channels; its constructors hand LocalizedException a
 * message key with optional Serializable arguments, an optional cause, or a plain message.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class AgentWorkerException extends LocalizedException {
	private static final long serialVersionUID = -4966688481144716907L;

	public AgentWorkerException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public AgentWorkerException(Throwable e, String msgKey) {
		super(e, msgKey);
	}

	public AgentWorkerException(Throwable e, String msgKey, Serializable... varArgs) {
		super(e, msgKey, varArgs);
	}

	public AgentWorkerException(Throwable e) {
		super(e);
	}
	
	public AgentWorkerException(String msg) {
		super(msg);
	}

}
