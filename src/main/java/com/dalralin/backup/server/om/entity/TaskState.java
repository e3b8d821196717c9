package com.dalralin.backup.server.om.entity;

/**
 * State of one task execution. Stored by ordinal, so new values go at the end.
 */
public enum TaskState {
	/**
	 * Ordinals are stored, so reordering or removing values changes what existing rows mean.
	 */
	QUEUED, RUNNING, FINISHED, ERROR, CANCELLED, DUPLICATE
}
