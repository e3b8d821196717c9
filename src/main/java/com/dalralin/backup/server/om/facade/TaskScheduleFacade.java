/*
 * Persists schedules, first letting any schedule whose frequency is not NOW compute its next run
 * time.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

public class TaskScheduleFacade extends BaseOMFacade<TaskSchedule, UUID> {
	@Override
	public void persist(TaskSchedule e) throws PersistenceException {
		// This override is not synchronized, so the getter runs outside the facade lock, and a
		// null schedule throws NullPointerException here before the base null check.
		if (e.getFrequencyType() != FrequencyType.NOW) {
			// mit diesem Aufruf berechnet die TaskSchedule ihre nächste
			// Ausführungszeit vor dem Speichern
			e.getNextExecutionTime();
		}
		super.persist(e);
	}

	@Override
	public UUID primaryKeyFromString(String idText) {
		return UUID.fromString(idText);
	}
}
