/*
 * Base facade for TaskLogMessage entities, keyed by Long; Long.parseLong throws
 * NumberFormatException on null or non-numeric text.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.TaskLogMessage;

public class TaskLogMessageFacade extends BaseOMFacade<TaskLogMessage, Long> {

	@Override
	public Long primaryKeyFromString(String idText) {
		return Long.parseLong(idText);
	}

}
