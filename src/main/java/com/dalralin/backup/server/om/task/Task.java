package com.dalralin.backup.server.om.task;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.Serializable;

/**
 * A unit of scheduled work run by the scheduler with a shared execution context.
 */
public interface Task extends Serializable {

        TaskExecutionContext getTaskExecutionContext();
        void setTaskExecutionContext(TaskExecutionContext ctx);
        
        /**
         * 
         * Cancel current task. This will interrupt any running scheduler tasks and return the task to being scheduled again.
         * 
         */
        void cancel();
        
        /**
         * 
         * Kill task and set message as a failed task.
         * 
         * @param message
         */
        void kill(String message);
        
        /**
         * 
         * Stop the current running task with a success and message.
         *  
         * @param message
         */
        void stop(String message);
        Integer getPriority();
        Boolean hasInterruptSignal();
        /**
         * Runs the task; may end early by throwing InterruptedException when an interrupt is
         * signalled.
         */
        void run() throws InterruptedException;
        void finish();
        boolean scheduleable();
        boolean isErrorDuringExecution();
        void setErrorDuringExecution(boolean errorDuringExecution);
}
