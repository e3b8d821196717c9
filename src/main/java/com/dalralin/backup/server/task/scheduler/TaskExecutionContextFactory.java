/*
 * Chooses the execution-context subclass for one run of a task instance by comparing the
 * instance's task class against four known task classes, falling back to the plain
 * TaskExecutionContext. Every branch passes the same instance and schedule to its constructor, so
 * only the concrete type of the result differs.
 */
package com.dalralin.backup.server.task.scheduler;

import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.VacuumTaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;

/**
 * Builds the execution context for one run of a task instance, of the context class its task class
 * expects; any other task class gets a plain TaskExecutionContext.
 */
public class TaskExecutionContextFactory {

	/**
	 * Private so that the class is used only through its static method.
	 */
	private TaskExecutionContextFactory() {
	}

	public static TaskExecutionContext getTaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
		// The comparison uses class identity with ==, so a subclass of one of the four tasks does
		// not match and gets the plain TaskExecutionContext. A new task class that needs its own
		// context type needs its own branch here.
		Class<?> taskClass = taskInstance.getTaskClass();
		if (taskClass == DataProtectionPolicyTask.class) {
			return new PolicyTaskExecutionContext(taskInstance, taskSchedule);
		} else if (taskClass == MergeRecoveryPointsTask.class) {
			return new MergeRecoveryPointsTaskExecutionContext(taskInstance, taskSchedule);
		} else if (taskClass == FileRestoreTask.class) {
			return new RestoreFilesTaskExecutionContext(taskInstance, taskSchedule);
		} else if (taskClass == VacuumTask.class) {
			return new VacuumTaskExecutionContext(taskInstance, taskSchedule);
		}
		return new TaskExecutionContext(taskInstance, taskSchedule);
	}
}
