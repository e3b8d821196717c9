package com.dalralin.backup.server.task.scheduler;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.task.BaseTask;

import java.util.Comparator;
import java.util.Date;
import java.util.PriorityQueue;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Fixed set of worker threads pulling tasks from a shared priority queue; start must be called
 * before queueTask, since taskQueue and threadPool are created there.
 */
public class TaskExecutionPool {
	private static final Logger logger = LoggerFactory.getLogger(TaskExecutionPool.class);
	@I18NMessage("{0} tasks queued")
	public static final String TASKS_QUEUED = "Debug.Main.tasks-queued";

	@I18NMessage("Executing task ({0})")
	public static final String EXECUTING_TASK = "Messages.Main.executing-task";

	@I18NMessage("Error executing task")
	public static final String ERROR_EXECUTING_TASK = "Errors.Main.error-executing-task";

	@I18NMessage("Error finishing task")
	public static final String ERROR_FINISHING_TASK = "Errors.Main.error-finishing-task";
	
	public static final long DEFAULT_CANCEL_WAIT_TIME_MILIS = 5000;

	protected Vector<WorkerThread> threadPool = null;
	protected Integer threadCount = null;
	private EntityManagerFacade emf = null;

	/**
	 * Created lazily; start calls it so emf is set before workers synchronize on it.
	 */
	public EntityManagerFacade getEntityManagerFacade() {
		if (emf == null)
			emf = new EntityManagerFacade();
		return emf;
	}

	public void start() {
		getEntityManagerFacade();
		taskQueue = new PriorityQueue<Task>(5, priorityComparator);
		threadPool = new Vector<WorkerThread>(threadCount);
		for (int i = 0; i < threadCount; i++) {
			threadPool.add(new WorkerThread(this));
			threadPool.lastElement().start();
		}
	}

	public void shutdown() {
		for (WorkerThread thread : threadPool) {
			thread.shutdown();
		}
		// Wakes the idle workers so they see the flag and end.
		synchronized (taskQueue) {
			taskQueue.notifyAll();
		}
	}

	public TaskExecutionPool(Integer threadCount) {
		this.threadCount = threadCount;
	}

	protected PriorityQueue<Task> taskQueue;

	/**
	 * Lower priority values sort first, so PriorityQueue.poll returns the task with the smallest
	 * priority.
	 */
	protected static Comparator<Task> priorityComparator = new Comparator<Task>() {
		@Override
		public int compare(Task t1, Task t2) {
			return t1.getPriority().compareTo(t2.getPriority());
		}

	};

	public void queueTask(Task task) {
		synchronized (taskQueue) {
			taskQueue.add(task);
			// Wakes every idle worker; those that find the queue empty again go back to waiting.
			taskQueue.notifyAll();
		}
	}

	/**
	 * Synchronized on the pool so only one worker polls at a time; callers already hold the
	 * taskQueue monitor.
	 */
	private synchronized Task getAssignment() {
		return taskQueue.poll();
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	/**
	 * Running tasks are checked before queued ones; matching uses the task instance of each
	 * context, which is set from the moment the context is built.
	 */
	public Task getTask(TaskInstance taskInstance) {
		if (taskInstance == null)
			return null;

		// Both are read under the queue's lock, which a worker holds while it takes a task from
		// the queue, so a task on its way to a worker is seen in one of them.
		synchronized (taskQueue) {
			for (WorkerThread thread : threadPool) {
				Task task = thread.getCurrentTask();
				if (task != null) {
					if (taskInstance.equals(task.getTaskExecutionContext().getTaskInstance())) {
						return task;
					}
				}
			}

			for (Task queuedTask : taskQueue) {
				if (taskInstance.equals(queuedTask.getTaskExecutionContext().getTaskInstance())) {
					return queuedTask;
				}
			}
		}

		return null;
	}

	public Boolean contains(TaskInstance taskInstance) {
		return getTask(taskInstance) != null;
	}

	public Boolean contains(TaskExecutionContext taskExecutionContext) {
		Task task = getTask(taskExecutionContext.getTaskInstance());
		if (task == null)
			return false;
		else
			return task.getTaskExecutionContext().equals(taskExecutionContext);
	}

	/**
	 * Shrinking only flags the removed workers to stop after their current task; they are dropped
	 * from the pool at once and not interrupted.
	 */
	public void setThreadCount(Integer newThreadCount) {
		int oldThreadCount = this.threadCount;

		if (oldThreadCount > newThreadCount) {
			while (threadPool.size() > newThreadCount) {
				threadPool.lastElement().completeTaskAndShutdown();
				threadPool.remove(threadPool.lastElement());
				threadPool.trimToSize();
			}
		} else if (oldThreadCount < newThreadCount) {
			while (threadPool.size() < newThreadCount) {
				threadPool.add(new WorkerThread(this));
				threadPool.lastElement().start();
			}
		}

		threadCount = newThreadCount;
	}

	public PriorityQueue<Task> getTaskQueue() {
		return taskQueue;
	}

	public Vector<WorkerThread> getThreadPool() {
		return threadPool;
	}

	/**
	 * A running task is cancelled through its worker and may return false on timeout; a queued
	 * task is only marked cancelled and stays in the queue.
	 */
	public boolean cancelTask(TaskExecutionContext taskExecutionContext) {
		// The workers and the queue are read under the queue's lock, as in getTask, so a task being
		// taken is found in one of them; the worker's cancel waits outside that lock.
		WorkerThread worker = null;
		synchronized (taskQueue) {
			for (WorkerThread thread : threadPool) {
				Task task = thread.getCurrentTask();
				if (task != null && task.getTaskExecutionContext().equals(taskExecutionContext)) {
					worker = thread;
					break;
				}
			}

			for (Task queuedTask : taskQueue) {
				if (worker == null && queuedTask.getTaskExecutionContext().equals(taskExecutionContext)) {
					queuedTask.cancel();
					try {
						EntityManagerFacade.merge(queuedTask.getTaskExecutionContext());
					} catch (PersistenceException e) {
						logger.error(e, BaseTask.COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
					}
					return true;
				}
			}
		}

		return worker != null && worker.cancelTask();
	}

	private class WorkerThread extends Thread {
		private TaskExecutionPool taskExecutionPool;

		private Task currentTask = null;
		/**
		 * Volatile because other threads set it while run reads it each loop.
		 */
		private volatile boolean shutdown = false;
		/**
		 * Counted down once the task and its completion handling finish, so cancelTask can wait on
		 * it; a fresh latch is made per task.
		 */
		private CountDownLatch taskRunning = null;

		public synchronized Task getCurrentTask() {
			return currentTask;
		}

		public void setShutdown(boolean shutdown) {
			this.shutdown = shutdown;
		}

		public void completeTaskAndShutdown() {
			this.shutdown = true;
		}

		public void shutdown() {
			this.shutdown = true;

			if (currentTask != null) {
				currentTask.stop("Shutting down");
			}
		}

		public boolean cancelTask() {
			return cancelTask(DEFAULT_CANCEL_WAIT_TIME_MILIS);
		}
		/**
		 * Returns false when the task already finished, already has an interrupt signal, or did
		 * not finish within millis (5000 by default).
		 */
		public boolean cancelTask(long millis) {
			boolean taskCancelled = false;
			// Read once, together, as the worker sets them: it clears currentTask when the task ends.
			Task task;
			CountDownLatch running;
			synchronized (taskExecutionPool) {
				task = currentTask;
				running = taskRunning;
			}
			
			if (task != null) {
				if (running.getCount() == 0) {
					return false;
				}
				
				if (task.hasInterruptSignal()) {
					return false;
				}
				
				task.cancel();
				
				try {
					taskCancelled = running.await(millis, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) {
				}
			}
			
			return taskCancelled;
		}

		private WorkerThread() {
		};

		private WorkerThread(TaskExecutionPool taskExecutionPool) {
			this.taskExecutionPool = taskExecutionPool;
		}

		@Override
		public void run() {
			while (true) {
				if (shutdown) {
					break;
				}
				try {

					// We want to wait for a job to be offered to the queue,
					// then we want to get the currentTask synced with it
					// before releasing it
					synchronized (taskQueue) {
						// A woken worker loops round to re-check shutdown and the queue instead of
						// running right away.
						if (taskQueue.isEmpty() && !shutdown) {
							taskQueue.wait();
						} else {
							// Synchronization block needed to ensure no other
							// calls to getAssignment
							// -- needs to block at this point for ALL threads.
							synchronized (taskExecutionPool) {
								currentTask = taskExecutionPool.getAssignment();
								taskRunning = new CountDownLatch(1);
							}
						}
					}
					if (currentTask != null) {
						try {
							TaskExecutionContext taskExecutionContext = currentTask
									.getTaskExecutionContext();
							TaskExecutionContext storedContext = EntityManagerFacade
									.find(taskExecutionContext.getClass(),
											taskExecutionContext.getId());

							// The signal is read before the merge and set back on the merged copy,
							// so a cancel signal set earlier is not lost.
							TaskSignal taskSignal = storedContext.getTaskSignal();

							logger.info(EXECUTING_TASK, new Object[] { storedContext
									.getTaskInstance().getName() });

							storedContext.setExecutionTime(new Date());
							storedContext.setState(TaskState.RUNNING);
							synchronized (emf) {
								try {
									storedContext = EntityManagerFacade.merge(storedContext);
									storedContext.setTaskSignal(taskSignal);
								} catch (PersistenceException e) {
									logger.error(
											e,
											BaseTask.COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
								}
							}
							try {
								currentTask.setTaskExecutionContext(storedContext);
								// InterruptedException from the task ends only that task, not the
								// worker; other errors are logged and flagged before finish runs.
								currentTask.run();
							} catch (InterruptedException ie) {
							} catch (Throwable t) {
								currentTask.setErrorDuringExecution(true);
								logger.error(t, ERROR_EXECUTING_TASK);
							} finally {
								try {
									currentTask.finish();
								} catch (Throwable t) {
									logger.error(t, ERROR_FINISHING_TASK);
								}
							}
						} finally {
							// Saves any information from the most recently run task
							try {
								// completeTask is called even if the task or its setup failed, so
								// waiters can proceed; clearing currentTask and counting down run
								// last so cancelTask sees completion only after that.
								TaskSchedulerWrapper
										.getInstance()
										.getTaskScheduler()
										.completeTask(
												currentTask
														.getTaskExecutionContext());
							} catch (Throwable t) {
								logger.error(t, ERROR_FINISHING_TASK);
							} finally {
								currentTask = null;
								taskRunning.countDown();
							}
						} // finally
					}
				} catch (InterruptedException ie) {
					// Interruption while waiting for work stops this worker.
					break;
				} catch (RuntimeException re) {
					// A failure to read or save the context ends only this run, not the worker.
					logger.error(re, ERROR_EXECUTING_TASK);
				}
			} // while true
		} // run()
	}
}
