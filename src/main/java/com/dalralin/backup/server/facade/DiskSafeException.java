package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by DiskSafeFacade when a disk safe or its metadata can not be created, read or changed.
 */
public class DiskSafeException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * A call with only a key binds here rather than to the varargs form.
	 */
	public DiskSafeException(String msgKey) {
		super(msgKey);
	}

	public DiskSafeException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	/**
	 * Key first here, but the cause goes first to the superclass, as in the next form.
	 */
	public DiskSafeException(String msgKey, Throwable cause) {
		super(cause, msgKey);
	}

	public DiskSafeException(Throwable cause, String msgKey) {
		super(cause, msgKey);
	}

	public DiskSafeException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
