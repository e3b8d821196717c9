/*
 * Exception for worker failures; each constructor passes its message key, Serializable arguments
 * or cause straight to the matching LocalizedException constructor.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class WorkerException extends LocalizedException
{
	private static final long serialVersionUID = -4966688481144716907L;

	public WorkerException( final String msg, final Serializable... objects)
	{
		super(msg, objects);
	}
	
	public WorkerException(final Throwable cause, final String msg)
	{
		super(cause, msg);
	}
	
	public WorkerException(final Throwable cause)
	{
		super(cause);
	}

	public WorkerException(final String msg)
	{
		super(msg);
	}

}
