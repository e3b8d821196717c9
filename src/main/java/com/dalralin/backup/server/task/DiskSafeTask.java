/*
 * Agent task that also exposes a pointer to its disk safe.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.DiskSafePointer;

public interface DiskSafeTask extends AgentTask {
	public DiskSafePointer getDiskSafePointer();
}
