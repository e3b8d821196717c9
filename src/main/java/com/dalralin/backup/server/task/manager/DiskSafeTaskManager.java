/*
 * Serialises write-lock tasks (the three classes in WRITE_LOCK_CLASSES) per disk safe. queueTask
 * hands a task to the scheduler at once when its disk safe's queue is empty; otherwise it records
 * a waiting status and appends the task. notifyComplete frees the finished task's slot and
 * activates the next waiter. Other disk safe tasks, and write-lock tasks without a disk safe
 * pointer, go straight to the scheduler. One shared instance keeps every queue in one map, which
 * queueTask, notifyComplete and contains lock for their whole run.
 */
package com.dalralin.backup.server.task.manager;

import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.BaseDiskSafeTask;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.backup.server.task.VacuumTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DiskSafeTaskManager implements TaskManager
{
	private Logger logger = LoggerFactory.getLogger(DiskSafeTaskManager.class);

    @I18NMessage("Waiting on disk safe lock")
    public static final String WAITING_ON_DISK_SAFE_LOCK = "Messages.Main.waiting-on-disk-safe-lock";
    
	@I18NMessage("Could not persist log message")
	public static final String COULD_NOT_PERSIST_LOG_MESSAGE="Messages.Main.could-not-persist-log-message";

    /**
     * Matched with List.contains, which compares Class objects for equality, so only these exact
     * classes take the lock; a subclass of VacuumTask, for example, bypasses the queue and runs at
     * once.
     */
    private static final List<Class<? extends Task>> WRITE_LOCK_CLASSES;

    static {
        WRITE_LOCK_CLASSES = new ArrayList<Class<? extends Task>>();
        WRITE_LOCK_CLASSES.add(DataProtectionPolicyTask.class);
        WRITE_LOCK_CLASSES.add(MergeRecoveryPointsTask.class);
        WRITE_LOCK_CLASSES.add(VacuumTask.class);
    }

    /**
     * Holds at most one task holding a disk safe's lock plus its waiters in arrival order; through
     * queueTask and notifyComplete, tasks wait only while activeTask is set.
     */
    private class DiskSafeTaskQueue {
        protected TaskExecutionContext activeTask = null;
        protected LinkedList<TaskExecutionContext> taskQueue = new LinkedList<TaskExecutionContext>();

        public TaskExecutionContext getActiveTask() {
            return activeTask;
        }

        public void setActiveTask(TaskExecutionContext activeTask) {
            this.activeTask = activeTask;
        }

        public LinkedList<TaskExecutionContext> getTaskQueue() {
            return taskQueue;
        }

        public void setTaskQueue(LinkedList<TaskExecutionContext> taskQueue) {
            this.taskQueue = taskQueue;
        }
        
        /**
         * Waiters are appended with add and taken with pop from the front, so they run first in,
         * first out; null when none wait.
         */
        public TaskExecutionContext getNextTask() {
            if (taskQueue.isEmpty()) {
                return null;
            }
            
            return taskQueue.pop();
        }
        
        /**
         * True only with no lock holder and no waiters, which is what lets queueTask start a new
         * task immediately.
         */
        public boolean isEmpty() {
            return taskQueue.isEmpty() && activeTask == null;
        }
        
        /**
         * Matches by task instance rather than by context, so any queued or running execution of
         * the same instance counts.
         */
        public boolean contains(TaskInstance taskInstance) {
            if (activeTask ==  null && taskQueue.isEmpty())
                return false;
            
            if (activeTask !=  null && activeTask.getTaskInstance().equals(taskInstance))
                return true;
            
            for(TaskExecutionContext tec : taskQueue) {
                if (tec.getTaskInstance().equals(taskInstance))
                    return true;
            }
            
            return false;
        }
    }
    /**
     * Keyed by disk safe id; a queue is created on a disk safe's first write-lock task and is not
     * removed by this class.
     */
    private final Map<UUID, DiskSafeTaskQueue> taskQueues = new HashMap<UUID, DiskSafeTaskQueue>();
    
    private DiskSafeTaskManager() 
    {
        
    }
    
    private static final DiskSafeTaskManager instance;
    
    static {
        instance = new DiskSafeTaskManager();
    }
    
    /**
     * Eagerly built in a static initializer, so every caller shares the same queues.
     */
    public static DiskSafeTaskManager getInstance() {
        return instance;
    }

    @Override
    public void queueTask(TaskExecutionContext taskExecutionContext) {
        synchronized(taskQueues) {
            Class<? extends Task> taskClass = taskExecutionContext.getTaskClass();
            
            // Checked before the cast below, so only disk safe task classes ever reach it.
            if (! BaseDiskSafeTask.class.isAssignableFrom(taskClass)) {
                throw new IllegalArgumentException("Task is not a disk safe task");
            }
            
            if (!WRITE_LOCK_CLASSES.contains(taskClass)) {
                TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(taskExecutionContext);
                return;
            }
            
            DiskSafePointer dsp = ((DiskSafeTaskInstance)taskExecutionContext.getTaskInstance()).getDiskSafePointer();

            // Without a disk safe pointer there is no queue to key on, so the task runs with no
            // lock.
            if (dsp == null)
            {
                TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(taskExecutionContext);
                return;
            }
            
            if (! taskQueues.containsKey(dsp.getId())) {
                DiskSafeTaskQueue q = new DiskSafeTaskQueue();
                taskQueues.put(dsp.getId(), q);
            }
            DiskSafeTaskQueue q = taskQueues.get(dsp.getId());
            
            // Example: a VacuumTask for disk safe A finds A's queue empty, becomes active and is
            // activated. A MergeRecoveryPointsTask for A queued while it runs is marked waiting
            // and appended. A task for disk safe B uses B's queue and runs in parallel.
            if (q.isEmpty()) {
                q.setActiveTask(taskExecutionContext);
                TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(taskExecutionContext);
            } else {
            	// A persistence failure only loses the waiting message and status; the task is
            	// still appended, so it still runs later.
            	try {
            		EntityManagerFacade.persist(taskExecutionContext.info(WAITING_ON_DISK_SAFE_LOCK));
            		taskExecutionContext.setRunningStatus(WAITING_ON_DISK_SAFE_LOCK);
            		EntityManagerFacade.merge(taskExecutionContext);
            	} catch (PersistenceException pe) {
            	}
                q.getTaskQueue().add(taskExecutionContext);
            }
        }
    }

    @Override
    public void notifyComplete(TaskExecutionContext context) {
        synchronized(taskQueues) {
            // Class and context data are read from the stored copy, while the lock-holder match
            // below uses the context passed in.
            TaskExecutionContext storedContext = EntityManagerFacade.find(TaskExecutionContext.class, context.getId());
            
            Class<? extends Task> taskClass = storedContext.getTaskClass();
            
            if (! BaseDiskSafeTask.class.isAssignableFrom(taskClass)) {
                throw new IllegalArgumentException("Task is not a disk safe task");
            }
            
            // Only a write-lock task that holds its disk safe's lock hands it over; other tasks
            // never took it.
            if (!WRITE_LOCK_CLASSES.contains(taskClass)) {
                return;
            }
            
            // The queue is found through the pointer stored under DISK_SAFE_DETAILS_KEY, so the
            // handover happens only when that pointer's id equals the one queueTask keyed the
            // queue with.
            DiskSafePointer dsp = (DiskSafePointer)storedContext.getContextData(BaseDiskSafeTask.DISK_SAFE_DETAILS_KEY);
            
            DiskSafeTaskQueue q = taskQueues.get(dsp.getId());
            // No queue means this disk safe never had a write-lock task through queueTask, so
            // there is nothing to hand over; nor is there when this task does not hold the lock.
            if (q == null || !context.equals(q.getActiveTask()))
            {
                return;
            }
            
            // Cleared first so that, with no waiters, the queue becomes empty and the next
            // queueTask for this disk safe activates at once.
            q.setActiveTask(null);

            if (!q.isEmpty()) {
                // Example: with waiters [B, C], B becomes the holder and is activated, and C keeps
                // waiting for B's completion.
                TaskExecutionContext tec = q.getNextTask();
                q.setActiveTask(tec);
                TaskSchedulerWrapper.getInstance().getTaskScheduler().activateTask(tec);
            }
        }
    }

    @Override
    public boolean cancelTask(TaskExecutionContext taskExecutionContext) {
        Class<? extends Task> taskClass = taskExecutionContext.getTaskClass();
        
        if (! BaseDiskSafeTask.class.isAssignableFrom(taskClass)) {
            throw new IllegalArgumentException("Task is not a disk safe task");
        }
        
        if (!WRITE_LOCK_CLASSES.contains(taskClass)) {
            return TaskSchedulerWrapper.getInstance().getTaskScheduler().getTaskExecutionPool().cancelTask(taskExecutionContext);
        }
        
        // The map lock is held only for the lookup; the checks that follow read the queue without
        // it.
        DiskSafePointer dsp = ((DiskSafeTaskInstance)taskExecutionContext.getTaskInstance()).getDiskSafePointer();
        DiskSafeTaskQueue q;
        synchronized(taskQueues) {
            q = taskQueues.get(dsp.getId());
        }
        if (q == null)
        {
            // Reached when no write-lock task for this disk safe has gone through queueTask.
            throw new IllegalStateException("No task queue for disk safe - " + dsp.getId());
        }
        
        // The lock holder is already in the execution pool, so cancelling goes through the pool. A
        // waiting task never reached the pool, so it is removed here and marked cancelled
        // directly, and true is returned; a task that is neither has ended, and false is returned.
        if (q.getActiveTask() != null && q.getActiveTask().equals(taskExecutionContext))
        {
            return TaskSchedulerWrapper.getInstance().getTaskScheduler().getTaskExecutionPool().cancelTask(taskExecutionContext);
        } else {
            synchronized(taskQueues) {
                if (q.getTaskQueue().contains(taskExecutionContext))
                    q.getTaskQueue().remove(taskExecutionContext);
                else
                    return false;
            }
            
            // A removed waiter never reached a worker, so its cancellation state and completion
            // time are set here. Its alert, carrying an error log message, is merged; a failed
            // save is only logged, and true is still returned.
            taskExecutionContext.setRunningStatus(BaseTask.TASK_INTERRUPTED);
            taskExecutionContext.setState(TaskState.CANCELLED);
            taskExecutionContext.setCompletionTime(new Date());
            TaskAlert taskAlert = taskExecutionContext.alert(BaseTask.TASK_INTERRUPTED);
            taskAlert.addTaskLogMessage(taskExecutionContext.error(BaseTask.TASK_INTERRUPTED));
            try {
                EntityManagerFacade.merge(taskAlert);
            } catch (PersistenceException e) {
                logger.error(e, BaseTask.COULD_NOT_SAVE_ALERT_TO_OM);
            }
            return true;
        }
    }

    /**
     * Searches holders and waiters of every disk safe queue; tasks that bypassed the queues are
     * not seen here.
     */
    @Override
    public boolean contains(TaskInstance taskInstance) {
        synchronized(taskQueues) {
            for(UUID dsTaskQueueUUID : taskQueues.keySet()) {
            	DiskSafeTaskQueue taskQueue = taskQueues.get(dsTaskQueueUUID);
            	if (taskQueue.contains(taskInstance))
            		return true;
            }
        }
        return false;
    }
}
