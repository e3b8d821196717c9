package com.dalralin.backup.server.om;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by the persistence facades when an entity can not be saved, merged, removed, refreshed or
 * locked; the message key tells which.
 */
public class PersistenceException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is the exception from the persistence provider. The msgKey picks the localized
	 * message that names the action that failed.
	 */
	public PersistenceException(Throwable cause, String msgKey) {
		super(cause, msgKey);
	}
}
