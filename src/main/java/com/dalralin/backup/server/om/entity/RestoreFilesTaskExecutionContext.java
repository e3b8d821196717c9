/*
 * Extends the task execution context for file restores, holding spec and stats key names and the
 * RestoredFile rows that point back to it.
 */
package com.dalralin.backup.server.om.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

@Entity
public class RestoreFilesTaskExecutionContext extends TaskExecutionContext {
	public static final String RESTORE_SPEC_KEY = "fileRestoreSpec";
	public static final String RESTORE_STATS_KEY = "fileRestoreStats";

	static final long serialVersionUID = 1L;

	/**
	 * Owned by RestoredFile.taskExecutionContext and loaded lazily; the list starts null on a new
	 * object, so it must be set before adding to it.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "taskExecutionContext", fetch = FetchType.LAZY)
	protected List<RestoredFile> restoredFiles;

	public RestoreFilesTaskExecutionContext() {
		super();
	}

	public RestoreFilesTaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
		super(taskInstance, taskSchedule);
	}

	public List<RestoredFile> getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(List<RestoredFile> restoredFiles) {
		this.restoredFiles = restoredFiles;
	}
}
