/*
 * Worker bound to a channel whose message and fire hooks do nothing; getWorkerState returns null
 * and it requires no authentication.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.worker.IAgentWorker.WorkerState;

public class AgentBackupMd5Worker extends BasicAgentWorker {
	public AgentBackupMd5Worker(AgentChannel channel) {
		this(null, channel);
	}

	public AgentBackupMd5Worker(TaskExecutionContext _context, AgentChannel channel) {
		super(_context, channel);
	}

	@Override
	public void acceptMessage(MasterMessage message) throws AgentWorkerException {
	}

	@Override
	public void fire() throws AgentWorkerException {
	}

	@Override
	public WorkerState getWorkerState() {
		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

}
