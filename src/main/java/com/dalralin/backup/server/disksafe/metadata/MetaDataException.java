/*
 * Exception for disk safe metadata failures. Each constructor forwards its message key, arguments
 * and cause unchanged to LocalizedException.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * A failure in a disk safe's metadata, carrying a message key plus arguments.
 */
public class MetaDataException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public MetaDataException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	/**
	 * Takes a cause and a key but no arguments.
	 */
	public MetaDataException(Throwable e, String msgKey) {
		super(e, msgKey);
	}

	public MetaDataException(Throwable e, String msgKey, Serializable... varArgs) {
		super(e, msgKey, varArgs);
	}

	public MetaDataException(Throwable e) {
		super(e);
	}

	public MetaDataException(String msg) {
		super(msg);
	}
}
