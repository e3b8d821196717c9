package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Lets the holder of a task's signal stop a long block store job (a delete) between its steps.
 */
public class BlockStoreSignal {
	/**
	 * volatile, so an interrupt set by another thread is seen by the job.
	 */
	private volatile boolean interrupted = false;

	/**
	 * Asks the job to stop; its next checkInterrupt throws.
	 */
	public void interrupt() {
		interrupted = true;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void checkInterrupt() throws InterruptedException {
		if (interrupted)
			throw new InterruptedException();
	}
}
