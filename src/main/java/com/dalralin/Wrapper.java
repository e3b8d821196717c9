package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * A part of the server that Main starts in order and stops in reverse.
 */
public interface Wrapper {
	String getName();

	void start() throws StartupException;

	void shutdown() throws ShutdownException;

	/**
	 * Returns a Boolean, so unboxing a null result throws NullPointerException.
	 */
	Boolean isStarted();
}
