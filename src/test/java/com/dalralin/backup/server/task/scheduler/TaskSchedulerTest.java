package com.dalralin.backup.server.task.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreKey;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumStats;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.backup.server.task.manager.DiskSafeTaskManager;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduler as TaskSchedulerWrapper starts it, over the object model in a scratch Derby
 * database: scan, queue, run on the pool, disk-safe lock, end state, cancel.
 */
public class TaskSchedulerTest {
	/**
	 * The end states that await waits for.
	 */
	private static final List<TaskState> FINAL = Arrays.asList(TaskState.FINISHED, TaskState.ERROR, TaskState.CANCELLED);
	/**
	 * Every instance, pointer and agent made here, in creation order; stop removes them.
	 */
	private static final List<BaseEntity<?>> made = new ArrayList<BaseEntity<?>>();
	private static TaskScheduler scheduler;
	/** Schedules that fall due again only at New Year, so none runs twice while the class runs. */
	private static final String YEARLY = "0 0 1 1 *";

	@BeforeClass
	public static void start() throws Exception {
		OMTestDatabase.start();
		// The wrapper may already be running from another test class in this JVM.
		if (!TaskSchedulerWrapper.getInstance().isStarted()) {
			TaskSchedulerWrapper.getInstance().start();
		}
		scheduler = TaskSchedulerWrapper.getInstance().getTaskScheduler();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Releases any held task so that its worker can end.
		HeldTask.hold = false;
		// Stopping the service ends the idle pool workers too.
		List<Thread> workers = new ArrayList<Thread>(scheduler.getTaskExecutionPool().getThreadPool());
		TaskSchedulerWrapper.getInstance().shutdown();
		for (Thread worker : workers) {
			worker.join(2000);
			assertFalse(worker.isAlive());
		}
		// The database is shared by the test classes: the instances (with their schedules), the
		// pointer and the agent made here are removed; the run history stays, as it does when the
		// program removes them.
		Collections.reverse(made);
		for (BaseEntity<?> e : made) {
			EntityManagerFacade.remove((BaseEntity) e);
		}
	}

	/**
	 * Records the instance for removal and names it with the sched- prefix that awaitRun looks
	 * for.
	 */
	private static TaskInstance instance(TaskInstance ti, Class<? extends Task> taskClass, String name) {
		ti.setTaskClass(taskClass);
		ti.setName("sched-" + name);
		made.add(ti);
		return ti;
	}

	/** A schedule of the instance, persisted with it. */
	private static TaskSchedule schedule(TaskInstance ti, FrequencyType type, String cron, Date next, int priority,
			boolean enabled) throws Exception {
		TaskSchedule ts = new TaskSchedule();
		ts.setName(ti.getName());
		ts.setEnabled(enabled);
		ts.setFrequencyType(type);
		ts.setCrontabEntry(new CrontabEntry(cron));
		ts.setNextExecutionTime(next);
		ts.setPriority(priority);
		ts.setTaskInstance(ti);
		ti.getTaskScheduleCollection().add(ts);
		// Persisting the instance stores the schedule with it, since its collection holds the
		// schedule.
		EntityManagerFacade.persist(ti);
		return ts;
	}

	private static TaskSchedule now(TaskInstance ti, int priority) throws Exception {
		// A NOW schedule has no stored next time, so the tests queue it by hand.
		return schedule(ti, FrequencyType.NOW, FrequencyType.getNOWCrontabString(), null, priority, true);
	}

	/**
	 * Filters every stored context in memory.
	 */
	private static List<TaskExecutionContext> contexts(TaskInstance ti) {
		List<TaskExecutionContext> found = new ArrayList<TaskExecutionContext>();
		for (TaskExecutionContext ctx : EntityManagerFacade.findAll(TaskExecutionContext.class)) {
			if (ti.equals(ctx.getTaskInstance())) {
				found.add(ctx);
			}
		}
		return found;
	}

	/** Waits up to 20 s for the instance's one context to reach one of the states. */
	private static TaskExecutionContext await(TaskInstance ti, List<TaskState> states) throws Exception {
		// 400 tries of 50 ms make the 20 s limit.
		for (int i = 0; i < 400; i++) {
			List<TaskExecutionContext> found = contexts(ti);
			// Only a single context counts. With two, the wait goes on and fails.
			if (found.size() == 1 && states.contains(found.get(0).getState())) {
				return found.get(0);
			}
			Thread.sleep(50);
		}
		throw new AssertionError(ti.getName() + " never reached " + states + ": " + contexts(ti));
	}

	private static void awaitRun(String name) throws InterruptedException {
		// The same 20 s limit, polling the names HeldTask records.
		for (int i = 0; i < 400 && !HeldTask.runs.contains("sched-" + name); i++) {
			Thread.sleep(50);
		}
		assertTrue(name + " runs", HeldTask.runs.contains("sched-" + name));
	}

	/**
	 * A scan takes the schedules that fell due since the scan before it, so the due times here lie
	 * two seconds ahead, after the rows are stored.
	 */
	@Test
	public void dueScheduleIsQueuedRunAndMovedToItsNextRunTime() throws Exception {
		TaskInstance ti = instance(new TaskInstance(), HeldTask.class, "due");
		TaskSchedule ts = schedule(ti, FrequencyType.CUSTOM, YEARLY, new Date(System.currentTimeMillis() + 2000), 0, true);
		TaskInstance later = instance(new TaskInstance(), HeldTask.class, "later");
		// Due an hour ahead, so it must not run while the test runs.
		schedule(later, FrequencyType.CUSTOM, YEARLY, new Date(System.currentTimeMillis() + 3600000L), 0, true);

		TaskExecutionContext ctx = await(ti, FINAL);
		assertEquals(TaskState.FINISHED, ctx.getState());
		assertEquals(HeldTask.class, ctx.getTaskClass());
		assertEquals(ts.getId(), ctx.getTaskSchedule().getId());
		assertNotNull(ctx.getExecutionTime());
		assertFalse(ctx.getCompletionTime().before(ctx.getExecutionTime()));
		assertEquals(BaseTask.TASK_FINISHED, ctx.getRunningStatusKey());

		// queueTask stored the next run time, the next New Year, so later scans leave
		// the schedule alone; a schedule not yet due is not run.
		Thread.sleep(1200);
		// The schedule still has one run after further scans.
		assertEquals(1, contexts(ti).size());
		assertTrue(contexts(later).isEmpty());
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("name", ts.getName());
		List<Date> next = EntityManagerFacade.findByQuery("select s.nextExecutionTime from TaskSchedule s where s.name = :name", args);
		Calendar year = Calendar.getInstance();
		year.setTime(ctx.getScheduledTime());
		// 00:00:00.000 on January 1 of the year after the scheduled time. For example, a run
		// scheduled in 2026 expects 2027-01-01 00:00.
		year.set(year.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
		year.set(Calendar.MILLISECOND, 0);
		assertEquals(year.getTimeInMillis(), next.get(0).getTime());
		assertNotNull(EntityManagerFacade.find(TaskSchedule.class, ts.getId()).getLastExecutionTime());
	}

	/** Stores another task class name for the instance, as a row written by another build would. */
	private static void storeTaskClass(TaskInstance ti, String className) {
		// A native update goes around the entity mapping, so it can store a class name that does
		// not load.
		EntityManager em = EntityManagerFacade.getEntityManager();
		em.getTransaction().begin();
		em.createNativeQuery("update TaskInstance set taskClass = ? where taskInstanceName = ?").setParameter(1, className)
				.setParameter(2, ti.getName()).executeUpdate();
		em.getTransaction().commit();
		em.close();
	}

	/**
	 * While two instances name a class that does not load, reading them fails: in the scan that
	 * finds the one's schedule due, and in the pool's one worker as it takes the other's run. Both
	 * go on, and the schedule runs once the instance reads again.
	 */
	@Test
	public void failedReadsLeaveTheScanAndWorkersRunning() throws Exception {
		// One worker: the blocker holds it, so queued runs wait.
		scheduler.setThreadCount(1);
		HeldTask.hold = true;
		try {
			scheduler.queueTask(now(instance(new TaskInstance(), HeldTask.class, "read-blocker"), 0));
			awaitRun("read-blocker");
			TaskInstance queued = instance(new TaskInstance(), HeldTask.class, "read-fails");
			scheduler.queueTask(now(queued, 0));
			TaskInstance due = instance(new TaskInstance(), HeldTask.class, "scan-fails");
			schedule(due, FrequencyType.CUSTOM, YEARLY, new Date(System.currentTimeMillis() + 2000), 0, true);
			// Both get a class that does not load while the blocker still holds the only worker
			// and before the due time.
			storeTaskClass(queued, "com.dalralin.backup.server.task.RemovedTask");
			storeTaskClass(due, "com.dalralin.backup.server.task.RemovedTask");
			// Releasing the blocker lets the worker take read-fails, whose read fails.
			HeldTask.hold = false;
			// 3 s passes the 2 s due time, so a scan also meets scan-fails' bad class.
			Thread.sleep(3000);
			// Once the names load again, the due schedule must still run.
			storeTaskClass(queued, HeldTask.class.getName());
			storeTaskClass(due, HeldTask.class.getName());
			assertEquals(TaskState.FINISHED, await(due, FINAL).getState());
		} finally {
			HeldTask.hold = false;
			// Back to 10 workers for the other tests.
			scheduler.setThreadCount(10);
		}
	}

	@Test
	public void disabledScheduleOrInstanceIsNotRun() throws Exception {
		// One due time for all three. A finished run of "on" shows that a scan has passed it.
		Date due = new Date(System.currentTimeMillis() + 2000);
		TaskInstance off = instance(new TaskInstance(), HeldTask.class, "schedule-off");
		schedule(off, FrequencyType.CUSTOM, YEARLY, due, 0, false);
		TaskInstance instanceOff = instance(new TaskInstance(), HeldTask.class, "instance-off");
		instanceOff.setEnabled(false);
		schedule(instanceOff, FrequencyType.CUSTOM, YEARLY, due, 0, true);
		TaskInstance on = instance(new TaskInstance(), HeldTask.class, "on");
		schedule(on, FrequencyType.CUSTOM, YEARLY, due, 0, true);

		await(on, FINAL);
		// A short extra wait for any later scan to run the disabled ones.
		Thread.sleep(600);
		assertTrue(contexts(off).isEmpty());
		assertTrue(contexts(instanceOff).isEmpty());
	}

	@Test
	public void diskSafeTasksTakeTurnsAndRunToWhereTheyStop() throws Exception {
		File ds = new File(Files.createTempDirectory("tasks").toFile(), "ds");
		DiskSafeMetaData md = DiskSafeManager.getInstance().createDiskSafe(ds, EncryptionType.NONE);
		md.addDevice("dev-a", Device.DeviceType.VOLUME, Device.ContentType.EXT3, true);
		// A backup would have made the device's block store; an empty file stands for it.
		assertTrue(BlockStoreRegistry.getFileForBlockStore(new BlockStoreKey(ds, "dev-a")).createNewFile());
		RecoveryPoint rp = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
		rp.backupFinished();
		rp.save();
		rp.close();
		DiskSafeManager.getInstance().returnDiskSafe(ds, md);
		// The agent only has to take the connection; the restore stops before reading from it.
		ServerSocket agentSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Agent agent = new Agent("127.0.0.1", agentSocket.getLocalPort());
		agent.setDescription("sched-agent");
		EntityManagerFacade.persist(agent);
		made.add(agent);
		DiskSafePointer dsp = new DiskSafePointer();
		dsp.setAgent(agent);
		dsp.setDescription("sched-safe");
		dsp.setDiskSafePath(ds.getPath());
		EntityManagerFacade.persist(dsp);
		made.add(dsp);
		FileRestoreSpec spec = new FileRestoreSpec();
		spec.setRecoveryPointID(rp.getId());
		// Index 0 is the policy, 1 the vacuum, 2 the merge, 3 the second vacuum, 4 the restore;
		// data and keys line up with these.
		Class<?>[] classes = { DataProtectionPolicyTask.class, VacuumTask.class, MergeRecoveryPointsTask.class, VacuumTask.class,
				FileRestoreTask.class };
		Serializable[] data = { null, null, new ArrayList<Long>(Arrays.asList(rp.getId())), null, spec };
		String[] keys = { null, null, "recoveryPointIDs", null, "fileRestoreSpec" };
		TaskInstance[] tis = new TaskInstance[classes.length];
		TaskSchedule[] tss = new TaskSchedule[classes.length];
		for (int i = 0; i < classes.length; i++) {
			DiskSafeTaskInstance dsti = new DiskSafeTaskInstance();
			dsti.setAgent(agent);
			dsti.setDiskSafePointer(dsp);
			if (keys[i] != null) {
				dsti.getData().put(keys[i], new TaskInstanceData(dsti, keys[i], data[i]));
			}
			tis[i] = instance(dsti, classes[i].asSubclass(Task.class), "safe-task-" + i);
			tss[i] = now(tis[i], 0);
		}

		// While the scheduler is held the policy cannot hand its lock over, so the vacuum and the
		// merge wait; the second vacuum is cancelled while it waits. The restore takes no lock,
		// and its end leaves the lock with the policy.
		synchronized (scheduler) {
			// All five are queued while the scheduler is held.
			for (TaskSchedule ts : tss) {
				scheduler.queueTask(ts);
			}
			TaskExecutionContext waiting = contexts(tis[1]).get(0);
			assertEquals(TaskState.QUEUED, waiting.getState());
			assertEquals(DiskSafeTaskManager.WAITING_ON_DISK_SAFE_LOCK, waiting.getRunningStatusKey());
			// true for a run still waiting.
			assertTrue(scheduler.cancelTask(contexts(tis[3]).get(0)));
			// The restore connects, then stops at the hidden key-file property of agent
			// authentication (IllegalArgumentException), with no alert.
			TaskExecutionContext restore = await(tis[4], FINAL);
			assertEquals(TaskState.ERROR, restore.getState());
			assertTrue(restore.getTaskAlertCollection().isEmpty());
			// The restore's connection waits in the backlog. Accepting it within 5 s shows that it
			// connected.
			agentSocket.setSoTimeout(5000);
			agentSocket.accept().close();
			// Completing the restore must not free the lock for the vacuum: it stays queued.
			scheduler.completeTask(restore);
			Thread.sleep(300);
			assertEquals(TaskState.QUEUED, contexts(tis[1]).get(0).getState());
			assertTrue(DiskSafeTaskManager.getInstance().contains(tis[1]));
		}

		// The policy stops in its set-up at its hidden spec key, with no alert. The vacuum stops
		// where the device's block store opens, with an alert. The merge of the empty recovery
		// point completes. Each starts after the one before it has ended.
		TaskExecutionContext policy = await(tis[0], FINAL);
		TaskExecutionContext vacuum = await(tis[1], FINAL);
		TaskExecutionContext merge = await(tis[2], FINAL);
		assertEquals(TaskState.ERROR, policy.getState());
		assertTrue(policy.getTaskAlertCollection().isEmpty());
		assertEquals(TaskState.ERROR, vacuum.getState());
		assertNotNull(vacuum.containsAlertWithKey(VacuumTask.COULD_NOT_VACUUM_DISK_SAFE));
		assertTrue(((VacuumStats) vacuum.getContextData("vacuumStats")).isFinished());
		assertEquals(TaskState.FINISHED, merge.getState());
		assertEquals(1, ((MergeRecoveryPointsTaskExecutionContext) merge).getMergedRecoveryPoints().size());
		// Each starts no earlier than the one before it completed.
		assertFalse(vacuum.getExecutionTime().before(policy.getCompletionTime()));
		assertFalse(merge.getExecutionTime().before(vacuum.getCompletionTime()));
		TaskExecutionContext cancelled = await(tis[3], FINAL);
		assertEquals(TaskState.CANCELLED, cancelled.getState());
		// Cancelled while it waited, so it never started.
		assertNull(cancelled.getExecutionTime());
		// A run that has ended is neither held nor waiting: it is not cancelled (again).
		assertFalse(scheduler.cancelTask(merge));
		assertFalse(scheduler.cancelTask(cancelled));
		assertEquals(TaskState.FINISHED, EntityManagerFacade.find(TaskExecutionContext.class, merge.getId()).getState());
		// The cancelled run carries one alert.
		assertEquals(1, EntityManagerFacade.find(TaskExecutionContext.class, cancelled.getId()).getTaskAlertCollection().size());

		md = DiskSafeManager.getInstance().openDiskSafe(ds);
		// After the merge no recovery point remains undeleted.
		assertTrue(md.getNondeletedRecoveryPoints().isEmpty());
		DiskSafeManager.getInstance().returnDiskSafe(ds, md);
		DiskSafeManager.getInstance().destroyDiskSafe(ds);
		agentSocket.close();
	}

	@Test
	public void startMarksTasksLeftRunningAsInterrupted() throws Exception {
		TaskInstance ti = instance(new TaskInstance(), HeldTask.class, "left-running");
		// A context stored as RUNNING stands for a run cut off when the process stopped.
		TaskExecutionContext left = new TaskExecutionContext(ti, now(ti, 0));
		left.setState(TaskState.RUNNING);
		EntityManagerFacade.persist(left);

		// Restarting the wrapper runs its start-up check of contexts left running.
		TaskSchedulerWrapper.getInstance().shutdown();
		TaskSchedulerWrapper.getInstance().start();

		TaskExecutionContext ctx = EntityManagerFacade.find(TaskExecutionContext.class, left.getId());
		assertEquals(TaskState.ERROR, ctx.getState());
		assertNotNull(ctx.getCompletionTime());
		assertNotNull(ctx.containsAlertWithKey(TaskScheduler.TASK_INTERRUPTED_UNCLEAN_SHUTDOWN));
	}

	@Test
	public void runningTaskIsCancelledThroughItsSignal() throws Exception {
		HeldTask.hold = true;
		try {
			TaskInstance ti = instance(new TaskInstance(), HeldTask.class, "cancel");
			TaskSchedule ts = now(ti, 0);
			scheduler.queueTask(ts);
			// Waits until the task body runs, so the cancel reaches a running task rather than a
			// queued one.
			awaitRun("cancel");
			TaskExecutionContext running = await(ti, Arrays.asList(TaskState.RUNNING));
			assertTrue(scheduler.contains(ti));

			// A second run of the same instance while it runs is recorded as a duplicate.
			scheduler.queueTask(ts);
			assertEquals(2, contexts(ti).size());

			// The cancel raises the task's signal, and HeldTask's checkInterrupt then ends its
			// wait.
			assertTrue(scheduler.cancelTask(running));
			TaskExecutionContext ctx = EntityManagerFacade.find(TaskExecutionContext.class, running.getId());
			assertEquals(TaskState.CANCELLED, ctx.getState());
			assertEquals(BaseTask.TASK_INTERRUPTED, ctx.getRunningStatusKey());
			assertNotNull(ctx.containsAlertWithKey(BaseTask.TASK_INTERRUPTED_ALERT));
			assertFalse(scheduler.contains(ti));
			int duplicates = 0;
			for (TaskExecutionContext c : contexts(ti)) {
				duplicates += c.getState() == TaskState.DUPLICATE ? 1 : 0;
			}
			assertEquals(1, duplicates);
		} finally {
			HeldTask.hold = false;
		}
	}

	@Test
	public void poolRunsQueuedTasksLowestPriorityFirst() throws Exception {
		scheduler.setThreadCount(1);
		HeldTask.hold = true;
		try {
			HeldTask.runs.clear();
			scheduler.queueTask(now(instance(new TaskInstance(), HeldTask.class, "blocker"), 0));
			awaitRun("blocker");
			// The lower number runs first: 1, 3, 5 gives p1, p2, p0.
			int[] priorities = { 5, 1, 3 };
			for (int i = 0; i < priorities.length; i++) {
				scheduler.queueTask(now(instance(new TaskInstance(), HeldTask.class, "p" + i), priorities[i]));
			}
			// All three wait in the pool's queue while the blocker holds the only worker.
			assertEquals(3, scheduler.getTaskExecutionPool().getTaskQueue().size());
			HeldTask.hold = false;
			// p0 runs last, so its run means all three have run.
			awaitRun("p0");
			assertEquals(Arrays.asList("sched-blocker", "sched-p1", "sched-p2", "sched-p0"), HeldTask.runs);
		} finally {
			HeldTask.hold = false;
			scheduler.setThreadCount(10);
		}
	}
}
