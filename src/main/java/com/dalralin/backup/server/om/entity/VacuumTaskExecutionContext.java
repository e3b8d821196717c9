/*
 * Execution context for vacuum task runs that adds no persisted fields of its own, only constant
 * key names for vacuum statistics and for the encryption and compression settings. Both
 * constructors defer to TaskExecutionContext.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;

@Entity
public class VacuumTaskExecutionContext extends TaskExecutionContext {
	static final long serialVersionUID = 1L;
	public static final String VACUUM_STATS_KEY = "vacuumStats";
	public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
	public static final String COMPRESSION_TYPE_KEY = "compressionType";
	public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";
	
	/**
	 * JPA instantiates entities through a no-argument constructor.
	 */
	public VacuumTaskExecutionContext() {
	}
	
	public VacuumTaskExecutionContext(TaskInstance task, TaskSchedule schedule) {
		super(task, schedule);
	}
}
