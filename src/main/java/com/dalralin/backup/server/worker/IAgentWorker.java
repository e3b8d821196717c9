package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto.MasterMessage;

/**
 * A worker that carries out one exchange with an agent over an AgentChannel: fire() starts it,
 * acceptMessage() takes each message the agent sends, and getWorkerState() tells when it is done.
 */
public interface IAgentWorker {
	public enum WorkerState {INACTIVE, PROCESSING, SUCCESS, ERROR}

	public void acceptMessage(MasterMessage message) throws AgentWorkerException, InterruptedException;
	public void fire() throws AgentWorkerException, InterruptedException;
	public WorkerState getWorkerState();
	public boolean requiresAuthentication();
	/**
	 * Like fire and acceptMessage, this may end in an AgentWorkerException or
	 * InterruptedException; callers must handle both.
	 */
	public void run() throws AgentWorkerException, InterruptedException;
}
