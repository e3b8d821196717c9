package com.dalralin.backup.server.task;

/**
 * Constants shared by the agent tasks.
 */
public interface TaskConstants {
}
