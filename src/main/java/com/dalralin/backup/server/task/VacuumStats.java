/*
 * Tracks vacuum progress in 32 KiB pages on top of the byte statistics of BaseBytesProcessedStats.
 * processedPage counts each page as processed bytes, as a page of the current sampling period, and
 * toward overall progress. sample moves the period's pages into the total and updates the minimum
 * and maximum page rates. Progress, remaining time and rates are derived from these page counters
 * and from the vacuum state that VacuumTask sets.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

public class VacuumStats extends BaseBytesProcessedStats {
	static final long serialVersionUID = 1L;
	protected UUID taskCTXId = null;
	protected java.util.Date startedOnTimestamp = null;

	protected VacuumDeviceState state = null;

	public final static int PAGE_SIZE = 32 * 1024;
	public final static double PROGRESS_100_PERCENT = 100d;

	protected long totalPages = 0;
	protected long maxPagesPerSecond = 0;
	protected long minPagesPerSecond = 0;

	protected long progressTotalPagesProcessed = 0;
	protected long progressTotalPagesToProcess = 0;
	protected long bytesBeforeVacuum = 0;
	protected long bytesAfterVacuum = 0;

	/**
	 * These per-period counters are transient, so a deserialized copy starts them at zero while
	 * the totals and progress survive.
	 */
	protected transient long currentPages = 0;
	protected transient long lastPeriodPages = 0;

	public VacuumStats(TaskExecutionContext taskCTX) {
		super(taskCTX.getId());
	}

	public VacuumStats(TaskExecutionContext taskCTX, java.util.Date startedOnTimestamp) {
		this(taskCTX);
		this.startedOnTimestamp = startedOnTimestamp;
	}

	/**
	 * Synchronized with sample and clearLastPeriod, so a page is never lost between being counted
	 * and the period being rolled over.
	 */
	public synchronized void processedPage() {
		processedBytes(PAGE_SIZE);
		currentPages++;
		progressTotalPagesProcessed++;
	}

	@Override
	public synchronized void clearLastPeriod() {
		super.clearLastPeriod();
		this.lastPeriodPages = 0;
	}

	@Override
	protected synchronized void sample(long periodLengthMilis) {
		super.sample(periodLengthMilis);
		this.lastPeriodPages = currentPages;
		this.totalPages += this.lastPeriodPages;

		// The rate uses the period length set by the superclass sample, e.g. 500 pages over 2000
		// ms gives 250 pages per second; a zero-length period yields 0.
		long pagesPerSecond = this.lastPeriodLengthMilis > 0 ? (long) ((this.lastPeriodPages) / (this.lastPeriodLengthMilis / 1000.0)) : 0;
		// A minimum of 0 means none has been recorded yet, so the first rate is taken as is; later
		// zero rates never lower the minimum.
		if (minPagesPerSecond == 0) {
			minPagesPerSecond = pagesPerSecond;
		}
		if (pagesPerSecond < minPagesPerSecond && pagesPerSecond > 0) {
			minPagesPerSecond = pagesPerSecond;
		}
		if (pagesPerSecond > maxPagesPerSecond) {
			maxPagesPerSecond = pagesPerSecond;
		}

		// Resetting after the rollover keeps pages from being counted twice in totalPages.
		this.currentPages = 0;
	}

	/**
	 * The state is compared too, so that a change of state alone is saved with the context.
	 */
	@Override
	public boolean equals(Object other) {
		return super.equals(other) && other instanceof VacuumStats && state == ((VacuumStats) other).state;
	}

	public long getTotalPages() {
		return totalPages;
	}

	public long getMaxPagesPerSecond() {
		return maxPagesPerSecond;
	}

	public long getMinPagesPerSecond() {
		return minPagesPerSecond;
	}

	public long getCurrentPages() {
		return currentPages;
	}

	public long getLastPeriodPages() {
		return lastPeriodPages;
	}

	/**
	 * Includes pages processed since the last sample, which totalPages does not yet hold.
	 */
	public long getCurrentTotalPages() {
		return this.totalPages + this.currentPages;
	}

	public long getTotalPagesPerSecond() {
		if (this.getTotalTimeSecondsDecimal() <= 0) {
			return 0;
		} else {
			return (long) (this.totalPages / this.getTotalTimeSecondsDecimal());
		}
	}

	public long getTotalPagesPerMilliSecond() {
		if (this.getTotalTimeMilis() <= 0) {
			return 0;
		} else {
			// Uses integer division, so 1000 pages over 3000 ms gives 0.
			return this.totalPages / this.getTotalTimeMilis();
		}
	}

	public long getLastPeriodPagesPerSecond() {
		return (long) (this.lastPeriodPages / (this.lastPeriodLengthMilis / (double) 1000));
	}

	public long getTotalUnCompressedBytes() {
		return this.totalPages * PAGE_SIZE;
	}

	public long getLastPeriodUnCompressedBytes() {
		return this.lastPeriodPages * PAGE_SIZE;
	}

	public boolean isFinished() {
		return VacuumDeviceState.isFinished(this.state);
	}

	public boolean isHasDetails() {
		return VacuumDeviceState.isHasDetails(this.state);
	}

	public boolean isRunning() {
		return !((this.state == VacuumDeviceState.TODO) || this.isFinished());
	}

	public long getProgressTotalPagesProcessed() {
		return progressTotalPagesProcessed;
	}

	public void setProgressTotalPagesProcessed(long progressTotalPagesProcessed) {
		this.progressTotalPagesProcessed = progressTotalPagesProcessed;
	}

	public long getProgressTotalPagesToProcess() {
		return progressTotalPagesToProcess;
	}

	public void setProgressTotalPagesToProcess(long progressTotalPagesToProcess) {
		this.progressTotalPagesToProcess = progressTotalPagesToProcess;
	}

	public boolean isProgressAvailable() {
		return (progressTotalPagesToProcess > 0);
	}

	/**
	 * Truncates toward zero, e.g. 1 of 3 pages gives 33.
	 */
	public int getProgress() {
		return (int) (PROGRESS_100_PERCENT * getProgressPercent());
	}

	public double getProgressPercent() {
		// A finished state reports full progress regardless of the page counters. A ratio above 1
		// is capped, since processed pages can exceed the precomputed total.
		if (isFinished()) {
			return 1.0;
		}

		if (!isProgressAvailable()) {
			return 0.0;
		} else {
			double p = (progressTotalPagesProcessed / (double) progressTotalPagesToProcess);
			if (p > 1)
				return 1;
			else
				return p;
		}
	}

	public long getProgressPagesRemaining() {
		return progressTotalPagesToProcess - progressTotalPagesProcessed;
	}

	public double getProgressPagesPerSecondDouble() {
		return this.getTotalPagesPerSecond();
	}

	public Long getProgressPagesPerSecond() {
		return Long.valueOf((long) getProgressPagesPerSecondDouble());
	}

	public Long getEstimatedTimeRemainingSeconds() {
		if (!isProgressAvailable()) {
			return null;
		}
		if (isFinished() || getProgress() == 100) {
			return 0L;
		}
		// Uses the whole-run average rate from sampled pages, e.g. 1000 pages remaining at 250
		// pages per second gives 4 seconds; a negative remainder gives 0.
		double seconds = (getProgressPagesRemaining() / getProgressPagesPerSecondDouble());
		if (seconds < 0)
			return 0L;
		else
			return (long) seconds;
	}

	public Long getEstimatedTimeRemainingMilis() {
		Long seconds = getEstimatedTimeRemainingSeconds();
		// no estimate while progress is unavailable
		if (seconds == null)
			return null;
		// With no rate yet the seconds are Long.MAX_VALUE, which would overflow here.
		return seconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : seconds * 1000;
	}

	public java.util.Date getStartedOnTimestamp() {
		return startedOnTimestamp;
	}

	public long getBytesBeforeVacuum() {
		return bytesBeforeVacuum;
	}

	public void setBytesBeforeVacuum(long bytesBeforeVacuum) {
		this.bytesBeforeVacuum = bytesBeforeVacuum;
	}

	public long getBytesAfterVacuum() {
		return bytesAfterVacuum;
	}

	public void setBytesAfterVacuum(long bytesAfterVacuum) {
		this.bytesAfterVacuum = bytesAfterVacuum;
	}
}
