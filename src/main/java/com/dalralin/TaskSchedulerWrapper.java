/*
 * Exposes a single TaskScheduler as a Wrapper service. Start, stop and thread-count settings are
 * handed straight to the scheduler, and a started flag is kept alongside. The instance is created
 * on the first getInstance call.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.task.scheduler.TaskScheduler;

public class TaskSchedulerWrapper implements Wrapper {
    
    private static final String NAME = "Task Scheduler Service";
    
    private Boolean started = false;
    
    private TaskScheduler taskScheduler = new TaskScheduler();
    
    private static TaskSchedulerWrapper instance = null;
    
    private TaskSchedulerWrapper() {
        
    }
    
    public static TaskSchedulerWrapper getInstance() {
        if (instance == null) {
            instance = new TaskSchedulerWrapper();
        }
        return instance;
    }
    
    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }
    
    public int getThreadCount() {
        return taskScheduler.getThreadCount();
    }
    
    public void setThreadCount(int threadCount) {
        taskScheduler.setThreadCount(threadCount);
    }
    
    public String getName() {
        return NAME;
    }
    
    public Boolean isStarted() {
        return started;
    }
    
    public void shutdown() throws ShutdownException {
        // The scheduler is stopped before the flag is cleared, so if stop throws, isStarted still
        // reports true.
        taskScheduler.stop();
        started = false;
    }
    
    public void start() throws StartupException {
        // The flag is set only after start returns, so a start that throws leaves isStarted false.
        taskScheduler.start();
        started = true;
    }
}
