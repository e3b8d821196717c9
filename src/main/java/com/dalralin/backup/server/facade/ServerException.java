package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by the server's services when a request can not be carried out.
 */
public class ServerException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * A key alone; the (String, Throwable) form adds a cause.
	 */
	public ServerException(String msgKey) {
		super(msgKey);
	}

	/**
	 * Key first here, but the cause goes first to the superclass.
	 */
	public ServerException(String msgKey, Throwable cause) {
		super(cause, msgKey);
	}

	public ServerException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
