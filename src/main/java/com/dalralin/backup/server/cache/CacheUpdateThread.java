package com.dalralin.backup.server.cache;

import java.util.Calendar;

/**
 * Update thread for all cache types
 * 
 */
public class CacheUpdateThread extends Thread {

	/** Private constructor to hide default one */
	private CacheUpdateThread() {
	}

	/**
	 * Constructor
	 * 
	 * @param cache to update
	 */
	public CacheUpdateThread(Cache<?> cache) {
		this();
		this.cache = cache;
		this.setName(cache.getClass().getSimpleName() + " update thread");
	}

	/**
	 * @param shutdown
	 *            the shutdown to set
	 */
	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	/**
	 * Signals thread to shutdown
	 */
	public void shutdown() {
		shutdown = true;
	}

	/**
	 * @return the sleepTimeInMillis
	 */
	public long getSleepTimeInMillis() {
		return sleepTimeInMillis;
	}

	/**
	 * @param sleepTimeInMillis
	 *            the sleepTimeInMillis to set
	 */
	public void setSleepTimeInMillis(long sleepTimeInMillis) {
		this.sleepTimeInMillis = sleepTimeInMillis;
	}

	/**
	 * Thread main
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		long startTime;
		long timeToSleep;
		// A RuntimeException from update is not caught, so it ends the thread.
		while (shutdown == false) {
			try {
				startTime = Calendar.getInstance().getTimeInMillis();
				cache.update();
				// Sleeps for what is left of the period after the update. For example, with 5000
				// ms and an update that takes 1200 ms, it sleeps 3800 ms; an update longer than
				// the period starts the next one at once.
				timeToSleep = sleepTimeInMillis - (Calendar.getInstance().getTimeInMillis() - startTime);
				if (timeToSleep > 0) {
					Thread.sleep(timeToSleep);
				}
			} catch (InterruptedException e) {
				// Interrupted exception, stop the thread
				break;
			}
		}

	}

	/** Context cache */
	private Cache<?> cache;
	/** Thread shutdown flag */
	private volatile boolean shutdown = false;
	/** Thread time between updates */
	private volatile long sleepTimeInMillis = 5000;
}
