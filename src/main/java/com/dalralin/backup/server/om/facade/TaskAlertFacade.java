/*
 * Gives TaskAlert entities the base facade operations, keyed by Long values parsed from decimal
 * text.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.TaskAlert;

public class TaskAlertFacade extends BaseOMFacade<TaskAlert,Long> {
	@Override
	public Long primaryKeyFromString(String idText) {
		return Long.parseLong(idText);
	}
}
