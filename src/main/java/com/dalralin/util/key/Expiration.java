package com.dalralin.util.key;

import java.io.Serializable;
import java.util.Date;

/**
 * The licence server's answer to an expiration query.
 */
public class Expiration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No setters here: a new instance reads not expired with a null date.
	 */
	private boolean expired;
	private Date expireDate;

	public boolean isExpired() {
		return expired;
	}

	public Date getExpireDate() {
		return expireDate;
	}
}
