package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by TaskFacade when a task, its schedule or its data can not be saved or scheduled.
 */
public class TaskException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * msgKey names a localized message with no arguments.
	 */
	public TaskException(String msgKey) {
		super(msgKey);
	}

	public TaskException(Throwable cause, String msgKey) {
		super(cause, msgKey);
	}
}
