package com.dalralin.util;

import java.io.Serializable;

/**
 * Thrown by Util when a buffer cannot be read or written as asked.
 */
public class UtilException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	/**
	 * Util throws it with BUFFER_TOO_SHORT or VALUE_OUT_OF_RANGE, arguments in their message
	 * order.
	 */
	public UtilException(String msgKey, Serializable... varArgs) {
		super(msgKey, varArgs);
	}
}
