package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * A licence check that runs again and again: each run fetches the features it checks and reports
 * the result. After <code>maxCount</code> failed runs in a row the task counts as failed; after
 * <code>resetCount</code> good runs in a row it no longer does. A run does nothing while the
 * licence is not licensed for the check.
 */
public abstract class ReportTask implements Runnable {

	@I18NMessage("License check {0} failed ({1} in a row)")
	public static final String CHECK_FAILED_MESSAGE = "Errors.Main.license-check-failed";

	protected Logger i18nLog = LoggerFactory.getLogger(getClass());

	private final SafeInfoSource license;
	private final long maxCount;
	private final long resetCount;
	private final String name;

	/**
	 * Counts failed fetches in a row; any good fetch sets it back to 0.
	 */
	private long failures = 0;
	/**
	 * Counts good runs in a row, but only while failed is set.
	 */
	private long successes = 0;
	private boolean failed = false;

	public ReportTask(SafeInfoSource license, long maxCount, long resetCount, String name) {
		this.license = license;
		this.maxCount = maxCount;
		this.resetCount = resetCount;
		this.name = name;
	}

	/**
	 * Fetches what the check needs; throws if the check could not be made.
	 */
	protected abstract void fetchFeatures() throws CheckException, ServerException, ActivationException;

	/**
	 * Called after each run whose fetch succeeded.
	 */
	protected void onRecovered() {
	}

	public boolean isLicensed() {
		return license != null && license.isReady();
	}

	/**
	 * Synchronized so overlapping runs cannot interleave their counter updates. A CheckException
	 * is not caught here and leaves the counters as they were.
	 */
	public synchronized void run() {
		if (!isLicensed()) {
			// An unlicensed run leaves all counters unchanged.
			return;
		}
		try {
			fetchFeatures();
		} catch (ActivationException e) {
			fetchFailed(e);
			return;
		} catch (ServerException e) {
			fetchFailed(e);
			return;
		}
		failures = 0;
		// With resetCount 2, the second good run in a row clears failed; with 1 or less, the first
		// one does.
		if (failed && ++successes >= resetCount) {
			failed = false;
			successes = 0;
		}
		// Called after every good fetch, whether or not the task had failed.
		onRecovered();
	}

	private void fetchFailed(Exception e) {
		successes = 0;
		failures++;
		// With maxCount 3, the third failure in a row sets failed; with 0 or less, the first one
		// does.
		if (failures >= maxCount) {
			failed = true;
		}
		i18nLog.warn(e, CHECK_FAILED_MESSAGE, name, failures);
	}

	public SafeInfoSource getLicense() {
		return license;
	}

	public boolean isFailed() {
		return failed;
	}
}
