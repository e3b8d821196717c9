package com.dalralin.backup.server.fs;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * A failure reading a file system in a recovery point. Not an IOException: callers catch the two apart.
 */
public class FsException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * msgKey names a localized message; varArgs fill its placeholders.
	 */
	public FsException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public FsException(Throwable e, String msgKey) {
		super(e, msgKey);
	}

	public FsException(Throwable e, String msgKey, Serializable... varArgs) {
		super(e, msgKey, varArgs);
	}

	/**
	 * Wraps a cause with no message key of its own.
	 */
	public FsException(Throwable e) {
		super(e);
	}

	public FsException(String msg) {
		super(msg);
	}
}
