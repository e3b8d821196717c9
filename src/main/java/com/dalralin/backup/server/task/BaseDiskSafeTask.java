/*
 * Attaches a disk safe to an agent task. setUp casts the context's task instance to a disk safe
 * task instance and stores its pointer in the context data. It then stops the run with a
 * RuntimeException, after an error alert, when no pointer is set or the pointer is disabled or
 * closed. Subclasses call openDiskSafe to get metadata from the DiskSafeManager into dsmd, and
 * later returnDiskSafe to hand it back, so the two calls share that field.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import mazz.i18n.annotation.I18NMessage;

public abstract class BaseDiskSafeTask extends BaseAgentTask {
	private static final long serialVersionUID = 1L;
	/**
	 * Metadata handle filled by openDiskSafe; it stays null until an open succeeds, and
	 * returnDiskSafe relies on that to decide whether anything must be returned.
	 */
	protected DiskSafeMetaData dsmd = null;

	protected DiskSafePointer diskSafePointer;

	protected DiskSafeTaskInstance diskSafeTaskInstance = null;

	@I18NMessage("Could not open disk safe")
	public static final String COULD_NOT_OPEN_DISK_SAFE_ALERT = "Alerts.Main.could-not-open-disk-safe";
	@I18NMessage("Could not open disk safe {0} at path {1}")
	public static final String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.could-not-open-disk-safe-at-path";
	
	@I18NMessage("Disk safe is disabled")
	public static final String DISK_SAFE_DISABLED_ALERT = "Alerts.Main.disk-safe-disabled-alert";
	@I18NMessage("Disk safe {0} at path {1} is disabled")
	public static final String DISK_SAFE_AT_IS_DISABLED = "Errors.Main.disk-safe-at-is-disabled";
	
	@I18NMessage("Disk safe is closed")
	public static final String DISK_SAFE_CLOSED_ALERT = "Alerts.Main.disk-safe-closed-alert";
	@I18NMessage("Disk safe {0} at path {1} is closed")
	public static final String DISK_SAFE_AT_IS_CLOSED = "Errors.Main.disk-safe-at-is-closed";
	
	@I18NMessage("Task has no disk safe to use")
	public static final String NO_DISK_SAFE_ALERT = "Alerts.Main.no-disk-safe-alert";
	@I18NMessage("No disk safe has been selected for this task or the disk safe it was using has been removed or deleted")
	public static final String NO_DISK_SAFE_OR_DISK_SAFE_WAS_REMOVED = "Errors.Main.no-disk-safe-or-disk-safe-was-removed-or-deleted";
	@I18NMessage("Error getting disk safe for task")
	public static final String ERROR_GETTING_DISK_SAFE_FOR_TASK = "Errors.Main.error-getting-disk-safe-for-task";
	
	public static final String DISK_SAFE_DETAILS_KEY = "diskSafeDetails";

	public BaseDiskSafeTask(TaskExecutionContext tec) {
		super( tec );
	}

	@Override
	protected void setUp() {
		// Runs first so the "taskInstanceDetails" entry exists before any alert below logs the
		// task description, which reads that entry.
		super.setUp();
		try {
			// Any other task instance type makes the cast fail; it is rethrown unchecked so setUp
			// stops before the pointer is read.
			diskSafeTaskInstance = (DiskSafeTaskInstance) ctx_.getTaskInstance();
		} catch ( ClassCastException e ) {
			throw new RuntimeException( "Task is not a disk safe task" , e );
		}
		diskSafePointer = diskSafeTaskInstance.getDiskSafePointer();
		
		if ( diskSafeTaskInstance.isDiskSafePointerSet() ) {
			// The pointer is only stored when one is set, so a task without a disk safe gets no
			// "diskSafeDetails" entry before it is rejected below.
			ctx_.addContextData( DISK_SAFE_DETAILS_KEY , diskSafePointer );
		}
		
		
		if ( diskSafeTaskInstance.isDiskSafePointerSet() ) {
			// Disabled is checked before closed, so a pointer that is both raises only the
			// disabled alert. Each failure marks the task as errored through alertError and then
			// throws to abort the run.
			if ( diskSafePointer.getEnabled() == false ) {
				this.alertError( ctx_.alert( DISK_SAFE_DISABLED_ALERT ), DISK_SAFE_AT_IS_DISABLED , diskSafePointer.getDescription() , diskSafePointer.getDiskSafePath() );
				throw new RuntimeException();
			}
			if ( diskSafePointer.isOpen() == false ) {
				this.alertError( ctx_.alert( DISK_SAFE_CLOSED_ALERT ), DISK_SAFE_AT_IS_CLOSED , diskSafePointer.getDescription() , diskSafePointer.getDiskSafePath() );
				throw new RuntimeException();
			}
		} else {
			alertError( ctx_.alert( NO_DISK_SAFE_ALERT ) , NO_DISK_SAFE_OR_DISK_SAFE_WAS_REMOVED );
			throw new RuntimeException();
		}
		
	}
	
	/**
	 * Returns true only when the manager opened the safe. A MetaDataException becomes an error
	 * alert naming the safe's description and path, the method returns false, and dsmd keeps
	 * whatever it held before.
	 */
	protected boolean openDiskSafe() throws InterruptedException {
		boolean opened = false;
		try {
			dsmd = DiskSafeManager.getInstance().openDiskSafe( diskSafePointer.getDiskSafeFile() );
			opened = true;
		} catch ( MetaDataException e1 ) {
			alertErrorWithException( e1 , COULD_NOT_OPEN_DISK_SAFE_ALERT ,COULD_NOT_OPEN_DISK_SAFE, diskSafePointer.getDescription() , diskSafePointer.getDiskSafePath());
		}
		return opened;
	}
	
	/**
	 * Does nothing while dsmd is null, i.e. when no open succeeded. Otherwise hands the handle
	 * back under the same disk safe file it was opened with.
	 */
	protected void returnDiskSafe() {
		if (dsmd != null) {
			DiskSafeManager.getInstance().returnDiskSafe( diskSafePointer.getDiskSafeFile() , dsmd );
		}
	}
	
}
