package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by VolumeFacade when a volume path is refused or a volume can not be saved or removed.
 */
public class VolumeException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * A call with only a key binds here rather than to the varargs form.
	 */
	public VolumeException(String msgKey) {
		super(msgKey);
	}

	public VolumeException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}

	public VolumeException(Throwable cause, String msgKey) {
		super(cause, msgKey);
	}

	public VolumeException(Throwable cause, String msgKey, Serializable... varArgs) {
		super(cause, msgKey, varArgs);
	}
}
