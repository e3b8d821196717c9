package com.dalralin.backup.server.task.scheduler;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: a task that notes its instance name when it runs, then waits while {@link #hold}
 * is set, ending early when its signal is raised.
 */
public class HeldTask extends BaseTask {
	private static final long serialVersionUID = 1L;

	/**
	 * Volatile so that the worker thread sees the test clear it and the loop ends.
	 */
	static volatile boolean hold = false;
	/**
	 * Appended from pool threads and read by the test thread.
	 */
	static final List<String> runs = Collections.synchronizedList(new ArrayList<String>());

	public HeldTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	public void run() throws InterruptedException {
		setUp();
		runs.add(ctx_.getTaskInstance().getName());
		while (hold) {
			// Throws once the task's signal is raised, so a cancel ends the wait.
			checkInterrupt();
			Thread.sleep(10);
		}
	}

	@Override
	public boolean scheduleable() {
		return true;
	}
}
