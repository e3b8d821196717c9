/*
 * Contract for managers that take task execution contexts to run, learn of their completion,
 * cancel them and report whether an instance is held.
 */
package com.dalralin.backup.server.task.manager;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;

public interface TaskManager {
    public void queueTask(TaskExecutionContext context);
    
    public void notifyComplete(TaskExecutionContext context);
    
    public boolean cancelTask(TaskExecutionContext context);
    
    public boolean contains(TaskInstance taskInstance);
}
