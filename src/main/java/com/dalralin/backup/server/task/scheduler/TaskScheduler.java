/*
 * Polls the database for task schedules that are due, turns each into a persisted execution
 * context, and hands the resulting work either to a per-class task manager or straight to the
 * execution pool. start() first marks contexts left RUNNING or QUEUED as errors, then starts the
 * pool and a background thread that calls scanForTasks about every sleepTimeInMillis. queueTask
 * advances the schedule, records a context, rejects duplicates and routes the context;
 * activateTask later builds the Task by reflection and queues it in the pool. lastQueryTime is the
 * state carried between scans and marks the lower edge of each scan window.
 */
package com.dalralin.backup.server.task.scheduler;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;
import com.dalralin.backup.server.task.manager.DiskSafeTaskManager;
import com.dalralin.backup.server.task.manager.TaskManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class TaskScheduler {
	private static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);
	/**
	 * Task classes need a public constructor taking a single TaskExecutionContext, because
	 * activateTask looks it up with getConstructor, which finds public constructors only.
	 */
	private static Class<?>[] constructorParams = { TaskExecutionContext.class };
	private static int DEFAULT_THREAD_COUNT = 10;
	private static int DEFAULT_SLEEP_IN_MILLIS = 500;
	/**
	 * Routing table keyed by exact task class; any class not listed here skips a manager and goes
	 * straight to the pool, and a subclass of a listed class does not match.
	 */
	private static final Map<Class<? extends Task>, TaskManager> taskManagers = new HashMap<Class<? extends Task>, TaskManager>();

	static {
		// These tasks will use the DiskSafeTaskManager
		TaskScheduler.taskManagers.put(DataProtectionPolicyTask.class, DiskSafeTaskManager.getInstance());
		TaskScheduler.taskManagers.put(MergeRecoveryPointsTask.class, DiskSafeTaskManager.getInstance());
		TaskScheduler.taskManagers.put(FileRestoreTask.class, DiskSafeTaskManager.getInstance());
		TaskScheduler.taskManagers.put(VacuumTask.class, DiskSafeTaskManager.getInstance());
	}

	private EntityManagerFacade emf = null;
	/**
	 * Lower bound of the next scan window; null until the first scan, which treats it as time zero
	 * so every schedule already past due is picked up.
	 */
	private Date lastQueryTime = null;
	private TaskExecutionPool taskExecutionPool = null;
	private int sleepTimeInMillis = DEFAULT_SLEEP_IN_MILLIS;
	private SchedulerThread schedulerThread = null;

	@I18NMessage("Queued")
	public static final String QUEUED_TASK = "Messages.Main.queued-task";
	@I18NMessage("Scheduling task ({0})")
	public static final String SCHEDULING_TASK = "Messages.Main.scheduling-task";
	@I18NMessage("Duplicate instance of task, aborting")
	public static final String DUPLICATE_INSTANCE_OF_TASK = "Errors.Main.duplicate-instance-of-task-aborting";
	@I18NMessage("Task interrupted by unclean shutdown")
	public static final String TASK_INTERRUPTED_UNCLEAN_SHUTDOWN = "Errors.Main.task-interrupted-by-unclean-shutdown";
	@I18NMessage("Found {0} tasks interrupted by an unclean shutdown")
	public static final String FOUND_INTERRUPTED_TASKS = "Errors.Main.found-tasks-interrupted-by-unclean-shutdown";
	@I18NMessage("Could not queue task ({0})")
	public static final String COULD_NOT_QUEUE_TASK = "Errors.Main.could-not-queue-task";
	@I18NMessage("Could not create task execution context")
	public static final String COULD_NOT_CREATE_TASK_EXECUTION_CONTEXT = "Errors.Main.could-not-create-task-execution-context";
	@I18NMessage("Could not update task schedule")
	public static final String COULD_NOT_UPDATE_TASK_SCHEDULE = "Errors.Main.could-not-update-task-schedule";
	@I18NMessage("Could not scan for tasks")
	public static final String COULD_NOT_SCAN_FOR_TASKS = "Errors.Main.could-not-scan-for-tasks";

	/**
	 * Loops scan-then-sleep until the shutdown flag is set or the thread is interrupted.
	 */
	private class SchedulerThread extends Thread {
		private TaskScheduler taskScheduler;
		private volatile boolean shutdown = false;

		private SchedulerThread() {
		}

		private SchedulerThread(TaskScheduler taskScheduler) {
			this.taskScheduler = taskScheduler;
		}

		public void setShutdown(boolean shutdown) {
			this.shutdown = shutdown;
		}

		public void shutdown() {
			shutdown = true;
		}

		@Override
		public void run() {
			while (!shutdown) {
				try {
					// Holds the scan start time here, then is reused below as the time left to
					// sleep.
					long timeDiff = Calendar.getInstance().getTimeInMillis();
					try {
						taskScheduler.scanForTasks();
					} catch (RuntimeException re) {
						// A failed scan is logged and the loop goes on; lastQueryTime has not
						// moved, so the next scan takes the schedules this one missed.
						logger.error(re, COULD_NOT_SCAN_FOR_TASKS);
					}
					// Keeps a steady period: with 500 ms and a 120 ms scan it sleeps 380 ms; with
					// a 600 ms scan the result is -100, so the next scan starts at once.
					timeDiff = sleepTimeInMillis - (Calendar.getInstance().getTimeInMillis() - timeDiff);
					if (timeDiff > 0)
						Thread.sleep(timeDiff);
				} catch (InterruptedException ie) {
					// An interrupt during sleep ends the thread without touching the shutdown
					// flag.
					return;
				}
			}
		}
	}

	public TaskScheduler() {
		this(TaskScheduler.DEFAULT_THREAD_COUNT);
	}

	public TaskScheduler(int threadCount) {
		taskExecutionPool = new TaskExecutionPool(threadCount);
	}

	public int getSleepTimeInMillis() {
		return sleepTimeInMillis;
	}

	public void setSleepTimeInMillis(int sleepTimeInMillis) {
		this.sleepTimeInMillis = sleepTimeInMillis;
	}

	public int getThreadCount() {
		return taskExecutionPool.getThreadCount();
	}

	public void setThreadCount(int threadCount) {
		taskExecutionPool.setThreadCount(threadCount);
	}

	public TaskExecutionPool getTaskExecutionPool() {
		return taskExecutionPool;
	}

	/**
	 * Cleanup runs before the pool and thread start, so only contexts left over from an earlier
	 * run are marked as errors, never ones queued now.
	 */
	public void start() {
		cleanupUnfinishedTasks();
		taskExecutionPool.start();
		schedulerThread = new SchedulerThread(this);
		schedulerThread.start();
	}

	/**
	 * The scheduler thread only sees the flag after its current scan and sleep, so it may run up
	 * to about one more period after the pool is shut down.
	 */
	public void stop() {
		taskExecutionPool.shutdown();
		schedulerThread.shutdown();
	}

	/**
	 * Returns the pool's task only if it belongs to this exact context; another run of the same
	 * task instance gives null.
	 */
	public Task getTask(TaskExecutionContext taskExecutionContext) {
		TaskInstance taskInstance = (TaskInstance) taskExecutionContext
				.getContextData(BaseTask.TASK_INSTANCE_DETAILS_KEY);
		Task task = taskExecutionPool.getTask(taskInstance);
		if (task != null && task.getTaskExecutionContext().equals(taskExecutionContext)) {
			return task;
		} else {
			return null;
		}
	}

	public Task getTask(TaskInstance taskInstance) {
		return taskExecutionPool.getTask(taskInstance);
	}

	/**
	 * Managed classes are cancelled through their manager, which may still be holding the context;
	 * all others go to the pool.
	 */
	public boolean cancelTask(TaskExecutionContext taskExecutionContext) {
		if (taskManagers.containsKey(taskExecutionContext.getTaskClass())) {
			return taskManagers.get(taskExecutionContext.getTaskClass()).cancelTask(taskExecutionContext);
		} else {
			return taskExecutionPool.cancelTask(taskExecutionContext);
		}
	}

	public EntityManagerFacade getEntityManagerFacade() {
		if (emf == null) {
			emf = new EntityManagerFacade();
		}

		return emf;
	}

	public boolean contains(TaskInstance taskInstance) {
		return taskExecutionPool.contains(taskInstance);
	}

	public boolean contains(TaskExecutionContext taskExecutionContext) {
		return taskExecutionPool.contains(taskExecutionContext);
	}

	/**
	 * Synchronized with activateTask and completeTask so the duplicate check, the saves and the
	 * routing of one schedule do not interleave with another.
	 */
	public synchronized void queueTask(TaskSchedule taskSchedule) {
		logger.info(SCHEDULING_TASK, taskSchedule.getTaskInstance().getDescription());
		// Set the lastExecutionTime to now
		taskSchedule.setLastExecutionTime(new Date());
		// One-shot NOW schedules get no next time; other types take the crontab's next run after
		// now, which lies past this scan's window.
		if (taskSchedule.getFrequencyType() != FrequencyType.NOW)
			taskSchedule.setNextExecutionTime(taskSchedule.getCrontabEntry().getNextRunTime(new Date()));
		else
			taskSchedule.setNextExecutionTime(null);
		// If the schedule cannot be saved, nothing is queued for it.
		try {
			EntityManagerFacade.merge(taskSchedule);
		} catch (PersistenceException pe) {
			logger.error(pe, COULD_NOT_UPDATE_TASK_SCHEDULE);
			return;
		}

		TaskInstance taskInstance = taskSchedule.getTaskInstance();
		// Create the execution context from the schedule and task instance data.
		TaskExecutionContext taskExecutionContext = TaskExecutionContextFactory.getTaskExecutionContext(taskInstance,
				taskSchedule);
		// Basic Initialization.
		taskExecutionContext.setScheduledTime(Calendar.getInstance().getTime());
		taskExecutionContext.setState(TaskState.QUEUED);
		taskExecutionContext.setRunningStatus(QUEUED_TASK);
		// Basic Meta Data.
		taskExecutionContext.setTaskClass(taskInstance.getTaskClass());
		// A duplicate still gets its context saved, in state DUPLICATE, so the skipped run is
		// recorded, but it is never routed.
		if (isDuplicate(taskInstance)) {
			taskExecutionContext.info(DUPLICATE_INSTANCE_OF_TASK);
			logger.info(DUPLICATE_INSTANCE_OF_TASK);
			taskExecutionContext.setState(TaskState.DUPLICATE);
			try {
				EntityManagerFacade.persist(taskExecutionContext);
			} catch (PersistenceException pe) {
				logger.error(pe, BaseTask.COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
			}
			return;
		}

		// The context must be saved before routing, because activateTask reloads it by its id.
		try {
			EntityManagerFacade.persist(taskExecutionContext);
		} catch (PersistenceException pe) {
			logger.error(pe, BaseTask.COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
			return;
		}

		if (taskManagers.containsKey(taskInstance.getTaskClass())) {
			// Queue task with the task manager
			taskManagers.get(taskInstance.getTaskClass()).queueTask(taskExecutionContext);
		} else {
			// Activate task immediately.
			activateTask(taskExecutionContext);
		}
	}

	/**
	 * An instance counts as a duplicate if the pool holds it or, for managed classes, if its
	 * manager holds it.
	 */
	protected boolean isDuplicate(TaskInstance taskInstance) {
		if (taskExecutionPool.contains(taskInstance))
			return true;

		if (!taskManagers.containsKey(taskInstance.getTaskClass())) {
			return false;
		} else {
			return taskManagers.get(taskInstance.getTaskClass()).contains(taskInstance);
		}
	}

	public synchronized void activateTask(TaskExecutionContext taskExecutionContext) {
		// The task is built on the reloaded copy of the context, not on the object passed in.
		TaskExecutionContext tec = EntityManagerFacade.find(TaskExecutionContext.class, taskExecutionContext.getId());
		try {
			Constructor<?> constructor = tec.getTaskClass().getConstructor(constructorParams);
			// Each activation gets a fresh TaskSignal before the task is constructed.
			tec.setTaskSignal(new TaskSignal());
			Task task = (Task) constructor.newInstance(tec);
			taskExecutionPool.queueTask(task);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only managed classes are notified, so a manager can release what it held for this context;
	 * pool-only tasks need no notice here.
	 */
	public synchronized void completeTask(TaskExecutionContext taskExecutionContext) {
		if (!taskManagers.containsKey(taskExecutionContext.getTaskClass()))
			return;

		taskManagers.get(taskExecutionContext.getTaskClass()).notifyComplete(taskExecutionContext);
	}

	/**
	 * Scans the database for tasks who are due to execute.
	 * 
	 */
	protected void scanForTasks() {
		List<QueryParameter<?>> queryParameters = new ArrayList<QueryParameter<?>>();
		if (lastQueryTime == null) {
			lastQueryTime = new Date();
			lastQueryTime.setTime(0);
		}

		Date currentTime = Calendar.getInstance().getTime();
		// Window is (lastQueryTime, now]: after a scan at 10:00:00.000, a scan at 10:00:00.500
		// takes next times above 10:00:00.000 up to and including 10:00:00.500, so each due time
		// falls in exactly one window.
		queryParameters.add(new QueryParameter("nextExecutionTime", "lastExecutionTime", lastQueryTime,
				QueryComparisonOperator.GREATER_THAN));
		queryParameters.add(new QueryParameter("nextExecutionTime", "nextExecutionTime", currentTime,
				QueryComparisonOperator.LESS_THAN_OR_EQUAL));
		// Both the schedule and its task instance must be enabled for it to run.
		queryParameters.add(new QueryParameter("enabled", "enabled", true, QueryComparisonOperator.EQUAL));
		queryParameters.add(new QueryParameter("taskInstance.enabled", "enabled", true, QueryComparisonOperator.EQUAL));

		List<TaskSchedule> taskSchedules = EntityManagerFacade.findByQueryParameters(TaskSchedule.class,
				QueryLogicalOperator.AND, queryParameters);
		// A failing schedule is logged by task name and does not stop the rest of the batch from
		// being queued.
		for (TaskSchedule ts : taskSchedules) {
			try {
				queueTask(ts);
			} catch (Exception ex) {
				logger.error(ex, COULD_NOT_QUEUE_TASK, ts.getTaskInstance().getName());
			}
		}
		// Set our query time to now.
		lastQueryTime = currentTime;
	}

	/**
	 * Contexts still RUNNING or QUEUED at start-up were left by a run that ended without
	 * finishing; each gets an alert carrying an error log entry, state ERROR and a completion time
	 * of now.
	 */
	private void cleanupUnfinishedTasks() {
		List<TaskState> states = new ArrayList<TaskState>();
		states.add(TaskState.RUNNING);
		states.add(TaskState.QUEUED);

		List<TaskExecutionContext> taskExecutionContexts = EntityManagerFacade.findByQueryParameter(
				TaskExecutionContext.class,
				new QueryParameter("state", "state", states, QueryComparisonOperator.IN));
		if (taskExecutionContexts.size() > 0) {
			logger.warn(FOUND_INTERRUPTED_TASKS, taskExecutionContexts.size());
			for (TaskExecutionContext ctx : taskExecutionContexts) {
				TaskAlert ta = ctx.alert(TASK_INTERRUPTED_UNCLEAN_SHUTDOWN);
				ta.addTaskLogMessage(ctx.error(TASK_INTERRUPTED_UNCLEAN_SHUTDOWN));
				ctx.addTaskAlert(ta);
				ctx.setState(TaskState.ERROR);
				ctx.setCompletionTime(new Date());
				// A failed save is logged for that context and the loop goes on to the next one.
				try {
					EntityManagerFacade.merge(ctx);
				} catch (PersistenceException pe) {
					logger.error(pe, BaseTask.COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
				}
			}
		}
	}
}
