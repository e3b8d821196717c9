package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by UserFacade when a user can not be saved.
 */
public class UserException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor, so every UserException has a cause.
	 */
	public UserException(Throwable cause, String msgKey) {
		super(cause, msgKey);
	}
}
