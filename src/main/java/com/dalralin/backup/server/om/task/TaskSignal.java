package com.dalralin.backup.server.om.task;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;

import java.util.HashMap;
import java.util.Map;

/**
 * Interrupt flag of one running task, shared by the scheduler, the task and its workers. stop and
 * kill raise it with a message and also trip every block store signal registered under a key, so
 * long block store jobs of the task end too. Once raised it stays raised.
 */
public class TaskSignal {
	/**
	 * These fields are volatile so that worker threads see a raise without taking the lock.
	 */
	private volatile boolean interrupt = false;
	private volatile String message = null;
	/**
	 * Guarded by this object's lock, since only synchronized methods touch it.
	 */
	private final Map<String, BlockStoreSignal> extendedSignals = new HashMap<String, BlockStoreSignal>();

	public TaskSignal() {
	}

	public boolean hasInterrupt() {
		return interrupt;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Ends the task; the task treats it as cancelled or stopped with a success and message.
	 */
	public void stop(String msg) {
		raise(msg);
	}

	/**
	 * Ends the task as failed with the message.
	 */
	public void kill(String msg) {
		raise(msg);
	}

	public void checkInterrupt() throws InterruptedException {
		if (interrupt) {
			// The message is null when the signal was raised with a null message.
			throw new InterruptedException(message);
		}
	}

	/**
	 * A signal added after the interrupt was raised is tripped at once.
	 */
	public synchronized void addExtendedSignal(String key, BlockStoreSignal signal) {
		// A signal added under a key that is already present replaces the earlier one, and the
		// earlier one is then no longer tripped.
		extendedSignals.put(key, signal);
		if (interrupt) {
			signal.interrupt();
		}
	}

	private synchronized void raise(String msg) {
		// The message is written before the volatile flag, so a thread that sees interrupt as true
		// also sees the message.
		message = msg;
		interrupt = true;
		for (BlockStoreSignal signal : extendedSignals.values()) {
			signal.interrupt();
		}
	}
}
