/*
 * Tracks a file restore's progress on top of the byte statistics inherited from
 * BaseBytesProcessedStats. It holds optional size and object-count estimates, per-period and
 * cumulative counts of restored and failed objects, a phase state, and start and end stamps for
 * the estimate and transfer phases. Callers report each object through objectRestored or
 * objectFailed, and sample folds those counts into last-period figures and running totals, then
 * clears them. The phase methods stamp the current time and set the state, and the elapsed-time
 * methods combine those stamps with the task context to give a duration whether a phase is open
 * while the task runs, left open after it stopped, or closed.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class FileRestoreStats extends BaseBytesProcessedStats implements
		Serializable {
	static final long serialVersionUID = 1L;

	public static enum FileRestoreState {
		TRANSFER, TRANSFER_ENDED, ESTIMATE_RESTORE;
	}

	/**
	 * Null means no estimate is available, as canEstimateBytesProgress and
	 * canEstimateObjectProgress check.
	 */
	protected Long estimatedRestoreSize;
	protected Long estimatedObjectCount;
	/**
	 * Counts since the last sample; sample folds them into the totals and resets them.
	 */
	protected Long currentSuccessfulObjectCount;
	protected Long lastPeriodSuccessfulObjectCount;
	protected Long totalObjectSuccessfulCount;
	protected Long currentFailedObjectCount;
	protected Long lastPeriodFailedObjectCount;
	protected Long totalObjectFailedCount;
	/**
	 * Null until startedEstimate or startedTransfer is first called.
	 */
	protected FileRestoreState state;
	protected Date estimateRestoreStart;
	protected Date estimateRestoreEnd;
	protected Date transferStart;
	protected Date transferEnd;

	/**
	 * Counters start at 0 rather than null so that increments and sample can unbox them; estimates
	 * start null, meaning unknown.
	 */
	public FileRestoreStats(UUID taskContextId) {
		super(taskContextId);

		this.estimatedRestoreSize = null;
		this.estimatedObjectCount = null;
		this.currentSuccessfulObjectCount = Long.valueOf(0L);
		this.lastPeriodSuccessfulObjectCount = Long.valueOf(0L);
		this.totalObjectSuccessfulCount = Long.valueOf(0L);
		this.currentFailedObjectCount = Long.valueOf(0L);
		this.lastPeriodFailedObjectCount = Long.valueOf(0L);
		this.totalObjectFailedCount = Long.valueOf(0L);
	}

	public Long getEstimatedRestoreSize() {
		return this.estimatedRestoreSize;
	}

	public void setEstimatedRestoreSize(Long estimatedRestoreSize) {
		this.estimatedRestoreSize = estimatedRestoreSize;
	}

	public Long getEstimatedObjectCount() {
		return this.estimatedObjectCount;
	}

	public void setEstimatedObjectCount(Long estimatedObjectCount) {
		this.estimatedObjectCount = estimatedObjectCount;
	}

	public void setEstimate(Long estimatedRestoreSize,
			Long estimatedObjectCount) {
		this.estimatedRestoreSize = estimatedRestoreSize;
		this.estimatedObjectCount = estimatedObjectCount;
	}

	@Override
	public void startTiming() {
		super.startTiming();
	}

	@Override
	public void endTiming() {
		super.endTiming();
	}

	/**
	 * Synchronized like sample, so an increment cannot fall between sample reading the counter and
	 * resetting it.
	 */
	public synchronized void objectRestored() {
		this.currentSuccessfulObjectCount = Long
				.valueOf(this.currentSuccessfulObjectCount.longValue() + 1L);
	}

	public synchronized void objectFailed() {
		this.currentFailedObjectCount = Long
				.valueOf(this.currentFailedObjectCount.longValue() + 1L);
	}

	public boolean canEstimateBytesProgress() {
		return this.estimatedRestoreSize != null;
	}

	public boolean canEstimateObjectProgress() {
		return this.estimatedObjectCount != null;
	}

	/**
	 * Counts only objects already folded in by sample; increments since the last sample are not
	 * yet included.
	 */
	public Long getTotalSuccessfulObjectCount() {
		return this.totalObjectSuccessfulCount;
	}

	public Long getTotalFailedObjectCount() {
		return this.totalObjectFailedCount;
	}

	public void startedEstimate() {
		this.estimateRestoreStart = new Date();
		this.state = FileRestoreState.ESTIMATE_RESTORE;
	}

	/**
	 * Records the end time but leaves the state at ESTIMATE_RESTORE until startedTransfer changes
	 * it.
	 */
	public void finishedEstimate() {
		this.estimateRestoreEnd = new Date();
	}

	public void startedTransfer() {
		this.transferStart = new Date();
		// Does not set estimateRestoreEnd, so an estimate never finished keeps timing under the
		// elapsed-time rules.
		this.state = FileRestoreState.TRANSFER;
	}

	public void finishedTransfer() {
		this.transferEnd = new Date();
		this.state = FileRestoreState.TRANSFER_ENDED;
	}

	/**
	 * Four cases: never started gives 0; open while the task runs measures up to now; open after
	 * the task stopped measures up to the context's completion time; otherwise it is end minus
	 * start. A start at 1000 ms, still open, with the task completed at 31000 ms gives 30000.
	 */
	public long getTimeElapsedForEstimateMillis(TaskExecutionContext ctx) {
		if (this.estimateRestoreStart == null) {
			return 0L;
		}
		if ((ctx.isRunning()) && (this.estimateRestoreEnd == null)) {
			return new Date().getTime() - this.estimateRestoreStart.getTime();
		}

		if ((!(ctx.isRunning())) && (this.estimateRestoreEnd == null)) {
			return ctx.getCompletionTime().getTime()
					- this.estimateRestoreStart.getTime();
		}

		return this.estimateRestoreEnd.getTime()
				- this.estimateRestoreStart.getTime();
	}

	/**
	 * Applies the same cases, in the same order, to the transfer stamps.
	 */
	public long getTimeElapsedForTransferMillis(TaskExecutionContext ctx) {
		if (this.transferStart == null) {
			return 0L;
		}
		if ((ctx.isRunning()) && (this.transferEnd == null)) {
			return new Date().getTime() - this.transferStart.getTime();
		}

		if ((!(ctx.isRunning())) && (this.transferEnd == null)) {
			return ctx.getCompletionTime().getTime()
					- this.transferStart.getTime();
		}

		return this.transferEnd.getTime() - this.transferStart.getTime();
	}

	/**
	 * Example: with 3 objects restored since the last sample and a total of 10, this leaves last
	 * period at 3, total at 13 and current at 0; failures roll over the same way.
	 */
	protected synchronized void sample(long sampleLength) {
		super.sample(sampleLength);

		this.lastPeriodSuccessfulObjectCount = this.currentSuccessfulObjectCount;
		this.totalObjectSuccessfulCount = Long
				.valueOf(this.totalObjectSuccessfulCount.longValue()
						+ this.lastPeriodSuccessfulObjectCount.longValue());
		this.currentSuccessfulObjectCount = Long.valueOf(0L);

		this.lastPeriodFailedObjectCount = this.currentFailedObjectCount;
		this.totalObjectFailedCount = Long
				.valueOf(this.totalObjectFailedCount.longValue()
						+ this.lastPeriodFailedObjectCount.longValue());
		this.currentFailedObjectCount = Long.valueOf(0L);
	}

	/**
	 * Compares the Long fields by value; timestamps are not compared.
	 */
	public boolean equals(Object obj) {
		// A null check comes before the type check, then superclass equality must hold before any
		// field here is compared; state is compared by identity, which is exact for enum
		// constants.
		if (obj == null)
			return false;

		if (!(obj instanceof FileRestoreStats)) {
			return false;
		}

		if (!(super.equals(obj))) {
			return false;
		}

		FileRestoreStats other = (FileRestoreStats) obj;
		if (!Objects.equals(this.estimatedRestoreSize, other.estimatedRestoreSize)) {
			return false;
		}
		if (!Objects.equals(this.estimatedObjectCount, other.estimatedObjectCount)) {
			return false;
		}
		if (!Objects.equals(this.currentSuccessfulObjectCount, other.currentSuccessfulObjectCount)) {
			return false;
		}
		if (!Objects.equals(this.lastPeriodSuccessfulObjectCount, other.lastPeriodSuccessfulObjectCount)) {
			return false;
		}
		if (!Objects.equals(this.totalObjectSuccessfulCount, other.totalObjectSuccessfulCount)) {
			return false;
		}
		if (!Objects.equals(this.currentFailedObjectCount, other.currentFailedObjectCount)) {
			return false;
		}
		if (!Objects.equals(this.lastPeriodFailedObjectCount, other.lastPeriodFailedObjectCount)) {
			return false;
		}
		if (!Objects.equals(this.totalObjectFailedCount, other.totalObjectFailedCount)) {
			return false;
		}
		if (this.state != other.state)
			return false;

		return true;
	}
}
