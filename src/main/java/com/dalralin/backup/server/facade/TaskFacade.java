/*
 * Static entry points that turn requests into persisted task entities and hand them to the task
 * scheduler. Policy create and edit build a DiskSafeTaskInstance that holds a
 * DataProtectionPolicySpec under the key "dataProtectionPolicySpec" and one TaskSchedule. Restore
 * and vacuum build a run-once NOW schedule, persist it, then queue it straight away. The
 * restored-file queries combine rows already stored for a TaskExecutionContext with the in-memory
 * list of the FileRestoreTask the scheduler still holds for it. Entities passed in are mostly
 * re-fetched by id through EntityManagerFacade before use, and persistence failures become a
 * TaskException carrying one of the message keys below.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.VacuumTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

public class TaskFacade {
	/**
	 * Each constant is a message key: the annotation gives its default English text, and the key
	 * is what a TaskException carries.
	 */
	@I18NMessage("Could not create data protection policy")
	public static final String COULD_NOT_CREATE_DATA_PROTECTION_POLICY = "Errors.Main.could-not-create-data-protection-policy";
	@I18NMessage("Could not edit data protection policy")
	public static final String COULD_NOT_EDIT_DATA_PROTECTION_POLICY = "Errors.Main.could-not-edit-data-protection-policy";
	@I18NMessage("Could not disable task")
	public static final String COULD_NOT_DISABLE_TASK = "Errors.Main.could-not-disable-task";
	@I18NMessage("Could not enable task")
	public static final String COULD_NOT_ENABLE_TASK = "Errors.Main.could-not-enable-task";
	@I18NMessage("Could not schedule restore")
	public static final String COULD_NOT_SCHEDULE_RESTORE = "Errors.Main.could-not-schedule-restore";
	@I18NMessage("Could not schedule vacuum")
	public static final String COULD_NOT_SCHEDULE_VACUUM = "Errors.Main.could-not-schedule-vacuum";

	/**
	 * Builds a new policy from dppInfo. The agent and disk safe are loaded by id, and the spec is
	 * stored as task data. The schedule is linked both ways, added to the instance's collection
	 * and pointed back through setTaskInstance, so the whole graph is reachable from the one
	 * instance passed to persist. Null exclusion arguments become an empty selection model and an
	 * empty list, so the spec created here never holds null exclusions. Returns a DPPInfo built
	 * from the persisted instance.
	 */
	public static DPPInfo createDataProtectionPolicy(DPPInfo dppInfo, User user, FileBrowserSelectionModel fileAndFolderExcludes, List<FileExclusion> advancedExcludes) throws TaskException {
		TaskSchedule taskSchedule = new TaskSchedule();
		taskSchedule.setCrontabEntry(dppInfo.getCrontabEntry());

		Agent agent = EntityManagerFacade.find(Agent.class,dppInfo.getAgent().getId());
		DiskSafePointer pointer = EntityManagerFacade.find(DiskSafePointer.class,dppInfo.getPointer().getId());

		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setAgent(agent);
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setDescription(dppInfo.getDescription());
		taskInstance.setTaskClass(DataProtectionPolicyTask.class);
		taskInstance.setName(dppInfo.getName());
		taskInstance.getTaskScheduleCollection().add(taskSchedule);
		taskInstance.setEnabled(dppInfo.getEnabled());

		DataProtectionPolicySpec dps = new DataProtectionPolicySpec();
		dps.setRecoveryPointLimit(dppInfo.getRecoveryPointLimit());
		dps.setForceMD5(dppInfo.getForceMD5());
		dps.setSkipAllVSSWriters(dppInfo.getSkipAllVSSWriters());
		dps.setExcludeKnownDiskSafes(dppInfo.getExcludeKnownDiskSafes());
		// Rotation type is COUNT_BASED in every case; nothing in dppInfo chooses it.
		dps.setRecoveryPointRotationType(DataProtectionPolicySpec.RecoveryPointRotationType.COUNT_BASED);
		dps.setLastEdited(new Date());
		dps.setLastEditedBy(user);

		if (fileAndFolderExcludes != null) {
			dps.setFileAndFolderExcludes(fileAndFolderExcludes);
		} else {
			dps.setFileAndFolderExcludes(new FileBrowserSelectionModel());
		}

		if (advancedExcludes != null) {
			dps.setAdvancedExcludes(advancedExcludes);
		} else {
			dps.setAdvancedExcludes(new ArrayList<FileExclusion>());
		}

		// The key must match the one editDataProtectionPolicy reads back; under any other key that
		// lookup would return null and the cast of its data would fail.
		taskInstance.getData().put("dataProtectionPolicySpec",
				new TaskInstanceData(taskInstance, "dataProtectionPolicySpec",
						dps));

		taskSchedule.setDescription("Data Protection Policy Schedule for " + taskInstance.getName());
		taskSchedule.setName("Policy Schedule for " + taskInstance.getName());
		taskSchedule.setPriority(10);
		taskSchedule.setTaskInstance(taskInstance);
		taskSchedule.setFrequencyType(dppInfo.getFrequencyType());
		taskSchedule.setEnabled(dppInfo.getEnabled());

		// Update the next execution time if we are enabled and not running as
		// soon as possible
		if (dppInfo.getEnabled()
				&& dppInfo.getFrequencyType() != FrequencyType.NOW) {
			// The returned value is discarded, so this call is kept only for what it does to the
			// schedule. The else branch clears the time for disabled or NOW schedules.
			taskSchedule.getNextExecutionTime();
		} else {
			taskSchedule.setNextExecutionTime(null);
		}

		try {
			EntityManagerFacade.persist(taskInstance);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_CREATE_DATA_PROTECTION_POLICY);
		}
		return new DPPInfo(taskInstance);
	}

	/**
	 * Rewrites an existing policy in place. It takes a reference to the stored instance by
	 * dppInfo's task instance id and reuses the first of its schedules. It replaces the stored
	 * spec with a freshly built one, then cuts the schedule collection down to that one schedule
	 * and merges. Unlike create, the agent from dppInfo is set directly without a lookup. The
	 * instance needs at least one schedule, or get(0) throws IndexOutOfBoundsException, and spec
	 * data under "dataProtectionPolicySpec".
	 */
	public static DPPInfo editDataProtectionPolicy(DPPInfo dppInfo, User user, FileBrowserSelectionModel fileAndFolderExcludes, List<FileExclusion> advancedExcludes) throws TaskException {
		DiskSafeTaskInstance taskInstance = EntityManagerFacade.getReference(
				DiskSafeTaskInstance.class, dppInfo.getTaskInstanceID());
		DiskSafePointer pointer = EntityManagerFacade.find(
				DiskSafePointer.class, dppInfo.getPointer().getId());
		// Copying into a list gives an index to pick from; which schedule counts as first follows
		// the collection's iteration order.
		TaskSchedule taskSchedule = new ArrayList<TaskSchedule>(
				taskInstance.getTaskScheduleCollection()).get(0);

		taskInstance.setAgent(dppInfo.getAgent());
		taskInstance.setDiskSafePointer(pointer);
		taskInstance.setDescription(dppInfo.getDescription());
		taskInstance.setTaskClass(DataProtectionPolicyTask.class);
		taskInstance.setName(dppInfo.getName());
		taskInstance.getTaskScheduleCollection().add(taskSchedule);
		taskInstance.setEnabled(dppInfo.getEnabled());

		DataProtectionPolicySpec dps = new DataProtectionPolicySpec();
		dps.setRecoveryPointLimit(dppInfo.getRecoveryPointLimit());
		dps.setForceMD5(dppInfo.getForceMD5());
		dps.setSkipAllVSSWriters(dppInfo.getSkipAllVSSWriters());
		dps.setExcludeKnownDiskSafes(dppInfo.getExcludeKnownDiskSafes());
		dps.setRecoveryPointRotationType(DataProtectionPolicySpec.RecoveryPointRotationType.COUNT_BASED);
		dps.setLastEdited(new Date());
		dps.setLastEditedBy(user);
		// Exclusions left out (null) keep the stored ones, which DPPInfo does not carry.
		TaskInstanceData specData = taskInstance.getData().get("dataProtectionPolicySpec");
		// Read before setData below replaces it, so the old exclusions are still reachable when
		// the new spec takes them over.
		DataProtectionPolicySpec stored = (DataProtectionPolicySpec) specData.getData();
		dps.setFileAndFolderExcludes(fileAndFolderExcludes != null ? fileAndFolderExcludes : stored.getFileAndFolderExcludes());
		dps.setAdvancedExcludes(advancedExcludes != null ? advancedExcludes : stored.getAdvancedExcludes());

		// The existing TaskInstanceData entry is updated rather than a new one put, so the key
		// keeps its current entry.
		specData.setData(dps);

		taskSchedule.setDescription("Data Protection Policy Schedule for "
				+ taskInstance.getName());
		taskSchedule.setName("Policy Schedule for " + taskInstance.getName());
		taskSchedule.setPriority(10);
		taskSchedule.setTaskInstance(taskInstance);
		taskSchedule.setFrequencyType(dppInfo.getFrequencyType());
		taskSchedule.setEnabled(dppInfo.getEnabled());
		taskSchedule.setCrontabEntry(dppInfo.getCrontabEntry());

		// Update the next execution time if we are enabled and not running as
		// soon as possible
		if (dppInfo.getEnabled()
				&& dppInfo.getFrequencyType() != FrequencyType.NOW) {
			taskSchedule.getNextExecutionTime();
		} else {
			taskSchedule.setNextExecutionTime(null);
		}

		List<TaskSchedule> taskScheduleList = new ArrayList<TaskSchedule>();
		taskScheduleList.add(taskSchedule);

		// Replacing the collection leaves exactly one schedule, the one edited above, whatever the
		// instance held before.
		taskInstance.setTaskScheduleCollection(taskScheduleList);
		try {
			EntityManagerFacade.merge(taskInstance);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_EDIT_DATA_PROTECTION_POLICY);
		}
		return new DPPInfo(taskInstance);
	}

	/**
	 * Returns every stored RestoredFile for the context, plus the live FileRestoreTask's list
	 * while the context is running, then reverses the combined list. Example: stored [a, b] and
	 * live [c] give [c, b, a]. The scheduler's task is cast to FileRestoreTask, so the context
	 * must belong to a restore task.
	 */
	public static List<RestoredFile> getRestoredFiles(
			TaskExecutionContext taskExecutionContext) {
		// Replaces the caller's object with a managed reference by id before it is used as a query
		// value and checked with isRunning.
		taskExecutionContext = EntityManagerFacade.getReference(
				TaskExecutionContext.class, taskExecutionContext.getId());

		QueryParameter tecQP = new QueryParameter<TaskExecutionContext>(
				"taskExecutionContext", "taskExecutionContext",
				taskExecutionContext, QueryComparisonOperator.EQUAL);

		List<RestoredFile> result = EntityManagerFacade.findByQueryParameter(
				RestoredFile.class, tecQP);

		// Inject/run-time live data

		if (taskExecutionContext.isRunning()) {
			FileRestoreTask task = (FileRestoreTask) TaskSchedulerWrapper.getInstance()
					.getTaskScheduler().getTask(taskExecutionContext);
			if (task != null) {
				result.addAll(task.getRestoredFiles());
			}
		}

		// Reverse order for results
		Collections.reverse(result);

		return result;
	}

	/**
	 * Pages over stored rows first. Live entries are appended only when the stored page came back
	 * shorter than maxResults, and only until the list reaches that size. Example: maxResults 10,
	 * 7 stored rows and 5 live files give the 7 rows plus the first 3 live ones. The live list is
	 * read from index 0 whatever firstResult is, and unlike the unpaged variant nothing is
	 * reversed.
	 */
	public static List<RestoredFile> getRestoredFiles(
			TaskExecutionContext taskExecutionContext, int firstResult,
			int maxResults) {
		taskExecutionContext = EntityManagerFacade.getReference(
				TaskExecutionContext.class, taskExecutionContext.getId());

		QueryParameter tecQP = new QueryParameter<TaskExecutionContext>(
				"taskExecutionContext", "taskExecutionContext",
				taskExecutionContext, QueryComparisonOperator.EQUAL);

		List<RestoredFile> result = EntityManagerFacade.findByQueryParameter(
				RestoredFile.class, tecQP, firstResult, maxResults);

		// Inject/run-time live data
		if (taskExecutionContext.isRunning() && result.size() < maxResults) {
			FileRestoreTask task = (FileRestoreTask) TaskSchedulerWrapper.getInstance()
					.getTaskScheduler().getTask(taskExecutionContext);
			if (task != null) {
				for (int i = 0; result.size() < maxResults
						&& i < task.getRestoredFiles().size(); i++) {
					result.add(task.getRestoredFiles().get(i));
				}
			}
		}
		return result;
	}

	/**
	 * Same paging as the variant above, with a success filter. Both flags false returns an empty
	 * list without a query, and both true adds no filter. With exactly one flag true, rows are
	 * filtered on successful equal to includeSuccessful, so (false, true) matches only failed
	 * rows.
	 */
	public static List<RestoredFile> getRestoredFiles(
			TaskExecutionContext taskExecutionContext, int firstResult,
			int maxResults, boolean includeSuccessful, boolean includeFailed) {

		if (!includeSuccessful && !includeFailed) {
			return new ArrayList<RestoredFile>();
		}

		taskExecutionContext = EntityManagerFacade.getReference(
				TaskExecutionContext.class, taskExecutionContext.getId());

		List<QueryParameter<?>> filters = new ArrayList<QueryParameter<?>>();
		QueryParameter tecQP = new QueryParameter<TaskExecutionContext>(
				"taskExecutionContext", "taskExecutionContext",
				taskExecutionContext, QueryComparisonOperator.EQUAL);
		filters.add(tecQP);

		if (!includeSuccessful || !includeFailed) {
			QueryParameter successfulQP = new QueryParameter<Boolean>(
					"successful", "successful", includeSuccessful,
					QueryComparisonOperator.EQUAL);
			filters.add(successfulQP);
		}

		List<RestoredFile> result = EntityManagerFacade.findByQueryParameters(
				RestoredFile.class, QueryLogicalOperator.AND, filters,
				firstResult, maxResults);

		// Inject/run-time live data
		if (taskExecutionContext.isRunning() && result.size() < maxResults) {
			FileRestoreTask task = (FileRestoreTask) TaskSchedulerWrapper.getInstance()
					.getTaskScheduler().getTask(taskExecutionContext);
			if (task != null) {
				for (int i = 0; result.size() < maxResults
						&& i < task.getRestoredFiles().size(); i++) {
					RestoredFile rf = task.getRestoredFiles().get(i);

					// Applies the same rule to live entries: a successful file needs
					// includeSuccessful and a failed one needs includeFailed. Entries filtered out
					// still advance i but do not count toward maxResults.
					if ((includeSuccessful || !rf.getSuccessful())
							&& (includeFailed || rf.getSuccessful())) {
						result.add(rf);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Counts stored rows with a query built as a string, then adds the live entries that pass the
	 * same flag rule used by the filtered list method. Both flags false returns 0 without running
	 * a query.
	 */
	public static long getRestoredFilesCount(
			TaskExecutionContext taskExecutionContext,
			boolean includeSuccessful, boolean includeFailed) {

		if (!includeSuccessful && !includeFailed) {
			return 0;
		}

		StringBuilder query = new StringBuilder(
				"SELECT COUNT(*) FROM RestoredFile AS x " +
				"WHERE x.taskExecutionContext = :taskExecutionContext");
		
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("taskExecutionContext", taskExecutionContext);

		if (!includeSuccessful || !includeFailed) {
			// The clause and its parameter are added together and only when exactly one flag is
			// set, so the named parameter is bound exactly when the query names it.
			query.append(" AND successful = :successful");
			args.put("successful", includeSuccessful);
		}

		Long result = EntityManagerFacade.getSingleResultForQuery(query
				.toString(), args);

		// Inject/run-time live data
		if (taskExecutionContext.isRunning()) {
			FileRestoreTask task = (FileRestoreTask) TaskSchedulerWrapper.getInstance()
					.getTaskScheduler().getTask(taskExecutionContext);
			// The null check sits in the loop condition, so a running context whose task the
			// scheduler no longer holds adds nothing.
			for (int i = 0; task != null && i < task.getRestoredFiles().size(); i++) {
				RestoredFile rf = task.getRestoredFiles().get(i);

				if ((includeSuccessful || !rf.getSuccessful())
						&& (includeFailed || rf.getSuccessful())) {
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Rejects any context that is neither a policy nor a merge-recovery-points context with
	 * IllegalArgumentException before touching the store. It then returns the MergedRecoveryPoint
	 * rows that match it.
	 */
	public static List<MergedRecoveryPoint> getMergedRecoveryPoints(
			TaskExecutionContext taskExecutionContext) {
		if (!(taskExecutionContext instanceof PolicyTaskExecutionContext)
				&& !(taskExecutionContext instanceof MergeRecoveryPointsTaskExecutionContext)) {
			throw new IllegalArgumentException(
					"Can only get merged recovery points for a PolicyTaskExecutionContext"
							+ " or MergeRecoveryPointsTaskExecutionContext");
		}

		// re-attach the task context
		taskExecutionContext = EntityManagerFacade.getReference(
				TaskExecutionContext.class, taskExecutionContext.getId());

		// The path id.taskExecutionContext reaches the context through the entity's id property;
		// the second argument names the bind parameter.
		QueryParameter qp = new QueryParameter<TaskExecutionContext>(
				"id.taskExecutionContext", "taskExecutionContext",
				taskExecutionContext, QueryComparisonOperator.EQUAL);
		return EntityManagerFacade.findByQueryParameter(
				MergedRecoveryPoint.class, qp);
	}

	/**
	 * The three overloads funnel into one: the string is parsed to a UUID, the UUID becomes a
	 * schedule reference, and that schedule is queued with the scheduler.
	 */
	public static void launchTask(String taskScheduleID) {
		TaskFacade.launchTask(UUID.fromString(taskScheduleID));
	}

	public static void launchTask(UUID taskScheduleId) {
		TaskSchedule taskSchedule = EntityManagerFacade.getReference(
				TaskSchedule.class, taskScheduleId);

		TaskFacade.launchTask(taskSchedule);
	}

	public static void launchTask(TaskSchedule taskSchedule) {
		TaskSchedulerWrapper.getInstance().getTaskScheduler()
				.queueTask(taskSchedule);
	}
	
	/**
	 * Turns off both the schedule and its task instance, merges the schedule and returns the
	 * merged copy. The next execution time is left as it is.
	 */
	public static TaskSchedule disableTask(TaskSchedule taskSchedule) throws TaskException {
		taskSchedule = EntityManagerFacade.getReference(TaskSchedule.class, taskSchedule.getId());
		taskSchedule.setEnabled(false);
		taskSchedule.getTaskInstance().setEnabled(false);
		
		try {
			return EntityManagerFacade.merge(taskSchedule);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_DISABLE_TASK);
		}
	}
	
	/**
	 * Mirrors disableTask, but also handles the next execution time as the policy methods do: it
	 * calls getNextExecutionTime for non-NOW schedules and clears the time for NOW ones.
	 */
	public static TaskSchedule enableTask(TaskSchedule taskSchedule) throws TaskException {
		taskSchedule = EntityManagerFacade.getReference(TaskSchedule.class, taskSchedule.getId());
		
		taskSchedule.setEnabled(true);
		taskSchedule.getTaskInstance().setEnabled(true);
		
		if (taskSchedule.getFrequencyType() != FrequencyType.NOW) {
			taskSchedule.getNextExecutionTime();
		} else {
			taskSchedule.setNextExecutionTime(null);
		}
		
		try {
			return EntityManagerFacade.merge(taskSchedule);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_ENABLE_TASK);
		}
	}

	/**
	 * Creates a one-off restore. The spec is stored as task data under "fileRestoreSpec", and the
	 * schedule is NOW with the NOW crontab string. After persisting, it is queued at once rather
	 * than left for the crontab. If persist fails, a TaskException is thrown and nothing is
	 * queued.
	 */
	public static void scheduleRestore(Agent agent, DiskSafePointer diskSafe,
			FileRestoreSpec spec) throws TaskException {
		agent = EntityManagerFacade.find(Agent.class, agent.getId());
		diskSafe = EntityManagerFacade.find(DiskSafePointer.class,
				diskSafe.getId());

		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setDiskSafePointer(diskSafe);
		taskInstance.setAgent(agent);
		taskInstance.setEnabled(true);
		taskInstance.setTaskClass(FileRestoreTask.class);

		taskInstance.getData().put("fileRestoreSpec",
				new TaskInstanceData(taskInstance, "fileRestoreSpec", spec));

		TaskSchedule restoreSchedule = new TaskSchedule();
		restoreSchedule.setFrequencyType(FrequencyType.NOW);
		restoreSchedule.setTaskInstance(taskInstance);

		try {
			restoreSchedule.setCrontabEntry(new CrontabEntry(
					FrequencyType.getNOWCrontabString()));
		} catch (ParseException e) {
			// Should never get here
		}

		taskInstance.getTaskScheduleCollection().add(restoreSchedule);

		try {
			EntityManagerFacade.persist(taskInstance);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_RESTORE);
		}

		TaskFacade.launchTask(restoreSchedule);
	}

	/**
	 * Same pattern as scheduleRestore, but with VacuumTask and no task data. The agent comes from
	 * the disk safe itself and is re-loaded by id along with the disk safe.
	 */
	public static void scheduleVacuum(DiskSafePointer diskSafe)
			throws TaskException {
		// A vacuum runs as an agent task: a disk safe with no agent yet (an imported one) is refused.
		if (diskSafe.getAgent() == null) {
			// This TaskException carries only the message key, with no cause.
			throw new TaskException(COULD_NOT_SCHEDULE_VACUUM);
		}
		Agent agent = EntityManagerFacade.find(Agent.class, diskSafe.getAgent().getId());
		diskSafe = EntityManagerFacade.find(DiskSafePointer.class,
				diskSafe.getId());

		DiskSafeTaskInstance taskInstance = new DiskSafeTaskInstance();
		taskInstance.setAgent(agent);
		taskInstance.setDiskSafePointer(diskSafe);
		taskInstance.setEnabled(true);
		taskInstance.setTaskClass(VacuumTask.class);

		TaskSchedule vacuumSchedule = new TaskSchedule();
		vacuumSchedule.setFrequencyType(FrequencyType.NOW);
		vacuumSchedule.setTaskInstance(taskInstance);

		try {
			vacuumSchedule.setCrontabEntry(new CrontabEntry(
					FrequencyType.getNOWCrontabString()));
		} catch (ParseException e) {
			// Should never get here
		}

		taskInstance.getTaskScheduleCollection().add(vacuumSchedule);

		try {
			EntityManagerFacade.persist(taskInstance);
		} catch (PersistenceException e) {
			throw new TaskException(e, COULD_NOT_SCHEDULE_VACUUM);
		}

		TaskFacade.launchTask(vacuumSchedule);
	}
	
	/**
	 * Asks the scheduler whether it currently holds this instance; nothing is read from the store.
	 */
	public static boolean isTaskRunning(TaskInstance taskInstance) {
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().contains(taskInstance);
	}

	public static Task getTask(TaskInstance taskInstance) {
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().getTask(taskInstance);
	}

	public static Task getTask(TaskExecutionContext tec) {
		return TaskSchedulerWrapper.getInstance().getTaskScheduler().getTask(tec);
	}
	
	/**
	 * Prefers the context held by a task the scheduler still has. Otherwise it reloads from the
	 * store using the argument's runtime class and id, so a PolicyTaskExecutionContext is looked
	 * up as that subclass.
	 */
	public static TaskExecutionContext getUpdatedTaskExecutionContext(TaskExecutionContext tec) {
		Task t = getTask(tec);
		if (t != null) {
			return t.getTaskExecutionContext();
		} else {
			return EntityManagerFacade.find(tec.getClass(), tec.getId());  
		}
	}
}
