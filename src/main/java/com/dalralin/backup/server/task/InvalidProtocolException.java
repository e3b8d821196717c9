package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.worker.AgentWorkerException;

/**
 * The agent sent a message of a kind the exchange does not allow at this point.
 */
public class InvalidProtocolException extends AgentWorkerException {
	private static final long serialVersionUID = 1L;

	/**
	 * The message that broke the exchange, kept with the exception for inspection.
	 */
	private final MasterMessage received;

	/**
	 * msgKey becomes the exception message; the received message is stored as given, even null,
	 * and never shown in it.
	 */
	public InvalidProtocolException(MasterMessage received, String msgKey) {
		super(msgKey);
		this.received = received;
	}
}
