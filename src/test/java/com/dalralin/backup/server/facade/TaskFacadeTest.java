/*
 * Drives TaskFacade through the data protection policy, restore and vacuum paths, checking both
 * the facade's answers and the entities stored by EntityManagerFacade. Scheduled or launched work
 * runs in the background. awaitRun waits for it by polling the execution contexts stored for a
 * task instance until one has left QUEUED and RUNNING. Restore and merge records are persisted by
 * hand against a finished vacuum's instance and schedule, so the paging and filtering queries see
 * known rows. The last test covers the refusals: the wrong context type, DPPInfo built from a
 * non-policy instance, and a vacuum for a disk safe with no agent.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.VacuumTask;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TaskFacadeTest {

	@BeforeClass
	public static void layers() throws Exception {
		FacadeLayers.start();
	}

	@Test
	public void keepsAndRunsPolicies() throws Exception {
		// Each test makes its own agent and disk safe, so this agent's policy list holds only the
		// policy created here.
		Agent agent = FacadeLayers.agent();
		DiskSafePointer pointer = FacadeLayers.diskSafe(agent, FacadeLayers.volume());
		User user = UserFacade.createUser(FacadeLayers.unique("user"), "pw");
		DPPInfo info = new DPPInfo();
		info.setName(FacadeLayers.unique("policy"));
		info.setDescription(info.getName());
		info.setAgent(agent);
		info.setPointer(pointer);
		info.setEnabled(true);
		info.setForceMD5(false);
		info.setSkipAllVSSWriters(false);
		info.setExcludeKnownDiskSafes(true);
		info.setRecoveryPointLimit(5);
		info.setFrequencyType(FrequencyType.DAILY);
		info.setCrontabEntry(new CrontabEntry("0 2 * * *"));
		// The third argument is null and the list holds a single *.tmp exclusion. The returned
		// info must already carry a next execution time from the daily schedule.
		DPPInfo created = TaskFacade.createDataProtectionPolicy(info, user, null,
				Arrays.asList(new FileExclusion("*.tmp", true, true)));
		assertNotNull(created.getNextExecutionTime());

		List<TaskInstance> listed = AgentFacade.getDataProtectionPolicies(agent);
		assertEquals(1, listed.size());
		// A DPPInfo rebuilt from the stored TaskInstance must equal the one create returned and
		// hash the same. This ties equals and hashCode to the fields set above.
		DPPInfo loaded = new DPPInfo(listed.get(0));
		assertEquals(created, loaded);
		assertEquals(created.hashCode(), loaded.hashCode());
		assertEquals(Integer.valueOf(5), loaded.getRecoveryPointLimit());

		// An edit replaces the stored spec in place; exclusions left out are kept.
		loaded.setRecoveryPointLimit(7);
		loaded.setCrontabEntry(new CrontabEntry("30 3 * * *"));
		TaskFacade.editDataProtectionPolicy(loaded, user, null, null);
		TaskInstance edited = EntityManagerFacade.find(TaskInstance.class, created.getTaskInstanceID());
		assertEquals(1, edited.getData().size());
		// The spec is read straight from the instance's data map to check both exclusion lists.
		// The advanced list must still hold exactly the *.tmp exclusion, and the file-and-folder
		// list must not be null.
		DataProtectionPolicySpec spec = (DataProtectionPolicySpec) edited.getData().get("dataProtectionPolicySpec").getData();
		assertEquals(Arrays.asList(new FileExclusion("*.tmp", true, true)), spec.getAdvancedExcludes());
		assertNotNull(spec.getFileAndFolderExcludes());
		assertEquals(Integer.valueOf(7), new DPPInfo(edited).getRecoveryPointLimit());
		assertEquals("30 3 * * *", new DPPInfo(edited).getCrontabEntry().getCronExpression());

		TaskSchedule schedule = EntityManagerFacade.find(TaskSchedule.class, created.getTaskScheduleID());
		// Disable and enable act on the TaskSchedule, while the enabled flag is checked on a
		// freshly found TaskInstance. After re-enabling, a next execution time must be set again.
		TaskFacade.disableTask(schedule);
		assertFalse(new DPPInfo(EntityManagerFacade.find(TaskInstance.class, created.getTaskInstanceID())).getEnabled());
		TaskFacade.enableTask(schedule);
		DPPInfo enabled = new DPPInfo(EntityManagerFacade.find(TaskInstance.class, created.getTaskInstanceID()));
		assertTrue(enabled.getEnabled());
		assertNotNull(enabled.getNextExecutionTime());

		// Run now: the run ends without a backup (the spec's key is hidden, and no licence lets a
		// policy run).
		TaskFacade.launchTask(created.getTaskScheduleID().toString());
		// The run has ended in ERROR, and the disk safe still reports zero recovery points.
		TaskExecutionContext run = awaitRun(EntityManagerFacade.find(TaskInstance.class, created.getTaskInstanceID()));
		assertEquals(TaskState.ERROR, run.getState());
		assertEquals(Integer.valueOf(0), DiskSafeFacade.getDiskSafeData(pointer).getRecoveryPointCount());
	}

	@Test
	public void schedulesRestoresAndVacuums() throws Exception {
		Agent agent = FacadeLayers.agent();
		DiskSafePointer pointer = FacadeLayers.diskSafe(agent, FacadeLayers.volume());
		FileRestoreSpec spec = new FileRestoreSpec();
		spec.setRecoveryPointID(1L);
		TaskFacade.scheduleRestore(agent, pointer, spec);
		// The test finds the restore task by class and disk safe through instance, then waits for
		// that instance's first run. The stored context must be the restore-specific subclass.
		TaskExecutionContext restore = awaitRun(instance(pointer, FileRestoreTask.class));
		assertTrue(restore instanceof RestoreFilesTaskExecutionContext);
		// There is no recovery point 1 to restore from.
		assertEquals(TaskState.ERROR, restore.getState());

		TaskFacade.scheduleVacuum(pointer);
		TaskExecutionContext vacuum = awaitRun(instance(pointer, VacuumTask.class));
		assertEquals(TaskState.FINISHED, vacuum.getState());
		// Once the vacuum has finished, the facade no longer reports it running and getTask gives
		// null for its context. A re-read context still says FINISHED.
		assertFalse(TaskFacade.isTaskRunning(vacuum.getTaskInstance()));
		assertNull(TaskFacade.getTask(vacuum));
		assertEquals(TaskState.FINISHED, TaskFacade.getUpdatedTaskExecutionContext(vacuum).getState());
	}

	@Test
	public void readsTaskRecords() throws Exception {
		DiskSafePointer pointer = FacadeLayers.diskSafe(FacadeLayers.agent(), FacadeLayers.volume());
		TaskFacade.scheduleVacuum(pointer);
		TaskExecutionContext vacuum = awaitRun(instance(pointer, VacuumTask.class));

		// A finished vacuum's instance and schedule give these hand-made contexts valid
		// references. No restore or merge actually runs.
		RestoreFilesTaskExecutionContext restore = new RestoreFilesTaskExecutionContext(vacuum.getTaskInstance(),
				vacuum.getTaskSchedule());
		restore.setState(TaskState.FINISHED);
		EntityManagerFacade.persist(restore);
		// The last constructor argument drives the filters. The first flag admits rows with true
		// and the second rows with false. So (false, true) returns only /b, (true, false) counts
		// /a and /c as 2, and (true, true) counts all 3. Paging from offset 0 with size 2 returns
		// 2 of the 3 rows.
		EntityManagerFacade.persist(new RestoredFile(restore, "/a", 1, true));
		EntityManagerFacade.persist(new RestoredFile(restore, "/b", 1, false));
		EntityManagerFacade.persist(new RestoredFile(restore, "/c", 1, true));
		assertEquals(3, TaskFacade.getRestoredFiles(restore).size());
		assertEquals(2, TaskFacade.getRestoredFiles(restore, 0, 2).size());
		List<RestoredFile> failed = TaskFacade.getRestoredFiles(restore, 0, 10, false, true);
		assertEquals(1, failed.size());
		assertEquals("/b", failed.get(0).getName());
		assertEquals(2, TaskFacade.getRestoredFilesCount(restore, true, false));
		assertEquals(3, TaskFacade.getRestoredFilesCount(restore, true, true));

		MergeRecoveryPointsTaskExecutionContext merge = new MergeRecoveryPointsTaskExecutionContext(
				vacuum.getTaskInstance(), vacuum.getTaskSchedule());
		merge.setState(TaskState.FINISHED);
		EntityManagerFacade.persist(merge);
		// Two merged points, IDs 4 and 5, are recorded against the hand-made merge context.
		EntityManagerFacade.persist(new MergedRecoveryPoint(merge, 4L));
		EntityManagerFacade.persist(new MergedRecoveryPoint(merge, 5L));
		assertEquals(2, TaskFacade.getMergedRecoveryPoints(merge).size());
	}

	@Test
	public void refusesWhatTasksCannotGive() throws Exception {
		DiskSafePointer pointer = FacadeLayers.diskSafe(FacadeLayers.agent(), FacadeLayers.volume());
		TaskFacade.scheduleVacuum(pointer);
		TaskExecutionContext vacuum = awaitRun(instance(pointer, VacuumTask.class));
		try {
			// Merged points are only given for a merge context, so a vacuum context throws
			// IllegalArgumentException. DPPInfo likewise refuses an instance that is not a policy.
			TaskFacade.getMergedRecoveryPoints(vacuum);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			new DPPInfo(vacuum.getTaskInstance());
			fail();
		} catch (IllegalArgumentException e) {
		}
		// A vacuum runs as an agent task; an imported disk safe has no agent yet.
		try {
			TaskFacade.scheduleVacuum(FacadeLayers.diskSafe(null, FacadeLayers.volume()));
			fail();
		} catch (TaskException e) {
			assertEquals(TaskFacade.COULD_NOT_SCHEDULE_VACUUM, e.getMsgKey());
		}
		// Unlike merged points, the restored file queries on a non-restore context return an empty
		// list and a count of zero instead of throwing.
		assertTrue(TaskFacade.getRestoredFiles(vacuum, 0, 10, false, false).isEmpty());
		assertEquals(0, TaskFacade.getRestoredFilesCount(vacuum, false, false));
	}

	/**
	 * Scans every TaskInstance of the given class and casts each to DiskSafeTaskInstance to
	 * compare its disk safe. It returns the first match, or null when none matches.
	 */
	private static TaskInstance instance(DiskSafePointer pointer, Class<?> taskClass) {
		for (TaskInstance instance : EntityManagerFacade.findByQueryParameter(TaskInstance.class,
				new QueryParameter<Object>("taskClass", "taskClass", taskClass, QueryComparisonOperator.EQUAL))) {
			if (pointer.equals(((com.dalralin.backup.server.om.entity.DiskSafeTaskInstance) instance).getDiskSafePointer())) {
				return instance;
			}
		}
		return null;
	}

	/** Waits for the instance's first run to end and returns its stored context. */
	private static TaskExecutionContext awaitRun(TaskInstance instance) throws Exception {
		// 300 polls 100 ms apart give about 30 seconds before failing. A run counts as ended only
		// when a context exists, the facade says the instance is not running, and the context
		// found again by id has a state other than QUEUED or RUNNING.
		for (int i = 0; i < 300; i++) {
			List<TaskExecutionContext> runs = EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class,
					new QueryParameter<TaskInstance>("taskInstance", "taskInstance", instance, QueryComparisonOperator.EQUAL));
			if (!runs.isEmpty() && !TaskFacade.isTaskRunning(instance)) {
				TaskExecutionContext run = EntityManagerFacade.find(TaskExecutionContext.class, runs.get(0).getId());
				if (run.getState() != TaskState.QUEUED && run.getState() != TaskState.RUNNING) {
					return run;
				}
			}
			Thread.sleep(100);
		}
		fail("task did not end");
		// fail always throws, so this return is never reached; the method body still needs one.
		return null;
	}
}
