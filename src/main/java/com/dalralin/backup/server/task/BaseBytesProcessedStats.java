package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

/**
 * Collects byte counts in periods of about one second on a background thread and keeps totals and
 * min/max rates for one execution context.
 */
public class BaseBytesProcessedStats implements Serializable {

        static final long serialVersionUID = 1L;

        /**
         * The number of milliseconds in between samples taken
         * and used in calculating bytes per second.
         */
        public static final int SAMPLING_PERIOD_MILLIS = 1000;

        /**
         * The TaskExecutionContext this data relates to.
         */
        protected UUID contextID;

        /**
         * The total number bytes processed in this context.
         */
        protected long totalBytes = 0;

        /**
         * The total number of milliseconds spent processing this context.
         */
        protected long totalTimeMilis = 0;

        /**
         * The maximum rate of bytes per second uploaded during this context.
         */
        protected long maxBytesPerSecond = 0;

        /**
         * The minimum rate of bytes per second uploaded during this context.
         */
        protected long minBytesPerSecond = 0;

        /**
         * If the perf counter has completed and no further samples will be taken.
         */
        protected boolean perfCountingComplete = false;

        /**
         * The length in milliseconds of the last sampling period checked.
         */
        protected transient long lastPeriodLengthMilis = 0;

        /**
         * The number of bytes processed during the most recent sampling.
         */
        protected transient long lastPeriodBytes = 0;

        /**
         * Bytes added since the last sample; the sample moves them into the totals and resets this
         * to zero.
         */
        protected transient long currentBytes = 0;

        protected transient PerfCounterThread perfCounter = null;

        /**
         * Wakes every SAMPLING_PERIOD_MILLIS, or sooner when notified, and records one sample
         * until asked to stop.
         */
        private class PerfCounterThread extends Thread {

                protected transient boolean stopPerfCounter = false;
                protected transient long lastSampleTime = 0;

                public PerfCounterThread() {
                        ;
                }

                public synchronized void endPerfCounter() {
                        if (stopPerfCounter) {
                                return;
                        }

                        this.stopPerfCounter = true;
                        // Wakes the sampler so it exits without waiting out the rest of the
                        // period.
                        this.notify();
                }

                @Override
                public void run() {

                        this.lastSampleTime = System.currentTimeMillis();

                        while (true) {

                                synchronized (this) {
                                        if (stopPerfCounter) {
                                                // On stop, bytes added since the previous sample
                                                // are folded into the totals, then the last-period
                                                // values are zeroed.
                                                sample(System.currentTimeMillis() - this.lastSampleTime);
                                                clearLastPeriod();
                                                perfCountingComplete = true;

                                                break;
                                        }

                                        try {
                                                this.wait(BaseBytesProcessedStats.SAMPLING_PERIOD_MILLIS);
                                        } catch (InterruptedException e) {
                                                // An interrupt only ends the wait early; the loop
                                                // carries on with a shorter sample.
                                                ;
                                        } // The intent is to wait x number of
                                        // milliseconds and check if bytes have
                                        // been processed. Wake signals should
                                        // not cause issues.

                                        long now = System.currentTimeMillis();
                                        // The real elapsed time is used rather than the nominal
                                        // period, since the wait can end early or late.
                                        long lastLength = now - this.lastSampleTime;
                                        this.lastSampleTime = now;

                                        sample(lastLength);

                                } // end sync
                        } // end while

                } // end run
        } // end PerfCounterThread classs

        public BaseBytesProcessedStats(UUID contextID) {
                this.contextID = contextID;
        }

        /**
         * Starts the sampler at most once; later calls and calls after it has ended do nothing.
         */
        public synchronized void startTiming() {

                if (perfCounter == null) {
                        perfCounter = new PerfCounterThread();
                        perfCounter.start();
                }
        }

        public void endTiming() {

                if (perfCounter == null) {
                        return;
                }

                perfCounter.endPerfCounter();

        }

        /**
         * Add processed bytes to the current sampling period counter.
         *
         * @param bytes
         */
        public synchronized void processedBytes(long bytes) {

                // The first bytes start the timing, so time before any data arrives is not
                // counted.
                startTiming();

                currentBytes += bytes;
        }

        /**
         * Clear the most recent sampling variables.
         */
        public synchronized void clearLastPeriod() {
                lastPeriodLengthMilis = 0;
                lastPeriodBytes = 0;
        }

        protected synchronized void sample(long mailisElapsedSinceLastCheck) {

                this.lastPeriodBytes = currentBytes;
                this.lastPeriodLengthMilis = mailisElapsedSinceLastCheck;

                this.totalBytes += this.lastPeriodBytes;
                this.totalTimeMilis += this.lastPeriodLengthMilis;

                // Example: 5000 bytes in 500 ms gives 5000 / 0.5 = 10000 bytes per second. A
                // zero-length period gives no rate.
                long bytesPerSecond = this.lastPeriodLengthMilis > 0 ? (long) ((double) this.lastPeriodBytes / ((double) this.lastPeriodLengthMilis / (double) 1000)) : 0;

                // Zero means "not set yet", so the first sample seeds the minimum, even if it is
                // zero.
                if (this.minBytesPerSecond == 0) {
                        this.minBytesPerSecond = bytesPerSecond;
                }

                // Idle periods with a rate of zero never lower the minimum once it is set.
                if (bytesPerSecond < this.minBytesPerSecond
                    && bytesPerSecond > 0) {
                        this.minBytesPerSecond = bytesPerSecond;
                }

                if (bytesPerSecond > this.maxBytesPerSecond) {
                        this.maxBytesPerSecond = bytesPerSecond;
                }

                currentBytes = 0;

        }

        public long getTotalBytes() {
                return totalBytes;
        }

        public long getTotalTimeMilis() {
                return totalTimeMilis;
        }

        public long getTotalTimeSeconds() {
                return totalTimeMilis / 1000;
        }

        public double getTotalTimeSecondsDecimal() {
                return (double) totalTimeMilis / (double) 1000;
        }

        public long getMaxBytesPerSecond() {
                return maxBytesPerSecond;
        }

        public long getMinBytesPerSecond() {
                return minBytesPerSecond;
        }

        public long getLastPeriodLengthMilis() {
                return lastPeriodLengthMilis;
        }

        public double getLastPeriodLengthSeconds() {
                return (double) lastPeriodLengthMilis / (double) 1000;
        }

        public long getLastPeriodBytes() {
                return lastPeriodBytes;
        }

        public long getTotalBytesPerSecond() {

                // Guards against dividing by zero before any sample has been taken.
                if (getTotalTimeSecondsDecimal() <= 0) {
                        return 0;
                }

                long bytesPerSecond = (long) ((double) totalBytes / getTotalTimeSecondsDecimal());
                return bytesPerSecond;
        }

        public long getLastPeriodBytesPerSecond() {

                // Not guarded: with a zero period length the division is by zero, and the cast
                // gives 0 when the bytes are also zero.
                long bytesPerSecond = (long) ((double) lastPeriodBytes / ((double) lastPeriodLengthMilis / (double) 1000));

                return bytesPerSecond;
        }

        public boolean isPerfCountingComplete() {
                return perfCountingComplete;
        }

        public boolean isHasPerfCountingStarted() {
                if (perfCounter == null) {
                        return false;
                } else {
                        return true;
                }
        }

        /**
         * @return the id of the TaskExecutionContext
         */
        public UUID getTaskExecutionContextID() {
                return contextID;
        }

        /**
         * Compares only the persisted fields; the transient sampling state is ignored. The context
         * ID must not be null on this side.
         */
        @Override
        public boolean equals(Object other) {
                if (other == null) {
                        return false;
                }

                if (!(other instanceof BaseBytesProcessedStats)) {
                        return false;
                }

                BaseBytesProcessedStats o = (BaseBytesProcessedStats) other;

                if (!this.contextID.equals(o.contextID)) {
                        return false;
                }

                if (this.totalBytes != o.totalBytes) {
                        return false;
                }

                if (this.totalTimeMilis != o.totalTimeMilis) {
                        return false;
                }

                if (this.maxBytesPerSecond != o.maxBytesPerSecond) {
                        return false;
                }

                if (this.minBytesPerSecond != o.minBytesPerSecond) {
                        return false;
                }

                if (this.perfCountingComplete != o.perfCountingComplete) {
                        return false;
                }

             return true;
        }

        @Override
        public int hashCode() {
                return contextID == null ? 0 : contextID.hashCode();
        }

}
