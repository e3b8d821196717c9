package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.task.Task;

/**
 * A task that works against one agent.
 */
public interface AgentTask extends Task {
	/**
	 * Each implementation works against the one agent this returns.
	 */
	public Agent getAgent();
}
