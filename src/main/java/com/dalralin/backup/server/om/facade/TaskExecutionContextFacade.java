/*
 * Inherits every base facade operation for TaskExecutionContext; only converts id text to the
 * project's UUID key type.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

public class TaskExecutionContextFacade extends BaseOMFacade<TaskExecutionContext,UUID> {
	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString(idText);
	}
	
}
