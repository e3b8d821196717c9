/*
 * Collects statistics for one device within one task execution: its state, phase timestamps, block
 * and MD5 counters, time spent in four timed operations, and progress estimates. processedBlock
 * and processedMD5Request add to transient per-period counters under the object lock. sample,
 * given the period length, moves those counters into totals, computes per-second rates, keeps
 * their minimum and maximum, and zeroes the counters. startedDevice, startedSnapshot,
 * startedExcludes, startTiming, endTiming and finishedDevice move the state forward, though
 * setState accepts any state. The progress and time-remaining methods combine the state, the
 * backup type and block counts that callers set from outside.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.Block;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Date;

public class DataProtectionPolicyDeviceStats 
	extends BaseBytesProcessedStats
{

	static final long serialVersionUID = 1L;

	/**
	 * Convenience value to represent 100%
	 */
	public static final double PROGRESS_100_PERCENT = 100;

	protected DataProtectionPolicyDeviceState state = null;
	
	
	/**
	 * Used by equals, and by the uncompressed-byte methods through its last file system block
	 * size.
	 */
	protected Device device = null;
	
	/**
	 * While null, progress is reported as unavailable and the scanned-blocks rate is 0.
	 */
	protected RecoveryPointMembership.BackupType backupType = null;
	
	/**
	 * Grow only in sample. A minimum of 0 means no rate has been recorded yet (see sample).
	 */
	protected long totalBlocks = 0;
	protected long maxBlocksPerSecond = 0;
	protected long minBlocksPerSecond = 0;
	
	protected long totalMD5Requests = 0;
	protected long maxMD5RequestsPerSecond = 0;
	protected long minMD5RequestsPerSecond = 0;
	
	protected long totalBlockMD5sSent = 0;
	protected long maxBlockMD5sSentPerSecond = 0;
	protected long minBlockMD5sSentPerSecond = 0;
	
	protected Date startedDeviceTimestamp = null;
	protected Date finishedDeviceTimestamp = null;
	
	protected Date startedSnapshotTimestamp = null;
	protected Date finishedSnapshotTimestamp = null;
	
	protected Date startedExcludesTimestamp = null;
	protected Date finishedExcludesTimestamp = null;

	/**
	 * Running sums of milliseconds, added to by the matching finish methods.
	 */
	protected long timeSpentInNetworkReadMilis = 0;
	protected long timeSpentInsertingBlocksMilis = 0;
	protected long timeSpentReadingMD5SumsMilis = 0;
	protected long timeSpentWritingMD5SumsToNetworkMilis = 0;
	
	
	/**
	 * Set only through the setters; processedBlock and sample never change them. They drive
	 * getProgressPercent and the remaining-time estimate.
	 */
	protected long progressTotalBlocksProcessed = 0;
	protected long progressTotalBlocksToProcess =0;
	
	/**
	 * Transient, so they are not serialized. They count work done since the last sample.
	 */
	protected transient long currentBlocks = 0;
	protected transient long lastPeriodBlocks = 0;

	protected transient long currentMD5Requests = 0;
	protected transient long currentBlockMD5sSent = 0;
	
	protected transient long lastPeriodMD5Requests = 0;
	protected transient long lastPeriodBlockMD5sSent = 0;

	/**
	 * Start times for the four timed operations. A value of 0 means no interval is open.
	 */
	protected transient long lastNetworkReadStartTimestampMilis = 0;
	protected transient long lastInsertBlocksStartTimestampMilis = 0;
	
	protected transient long lastReadMD5SumsTimestampMilis = 0;
	protected transient long lastWriteMD5SumsToNetworkMilis = 0;
	
	public DataProtectionPolicyDeviceStats(UUID taskExecutionContextID, Device device)
			
	{
		super(taskExecutionContextID);
		this.device = device;
		this.state = DataProtectionPolicyDeviceState.TODO;
	}
	
	public void setBackupType(RecoveryPointMembership.BackupType backupType)
	{
		this.backupType = backupType;
	}
	public RecoveryPointMembership.BackupType getBackupType()
	{
		return backupType;
	}

	/**
	 * A second start before the matching finish overwrites the time, so only the latest start is
	 * measured.
	 */
	public void startNetworkRead()
	{
		lastNetworkReadStartTimestampMilis = System.currentTimeMillis();
	}
	/**
	 * Adds the time since the matching start call. If clearLastPeriod ran in between, the start is
	 * 0 and nothing is added; the other finish methods behave the same way.
	 */
	public void finishNetworkRead()
	{
		// The start is read once and the current time taken once, so each call adds exactly one
		// interval.
		long start = lastNetworkReadStartTimestampMilis;
		long finish = System.currentTimeMillis();
		timeSpentInNetworkReadMilis += (start == 0 ? 0 : finish - start);
	}
	
	public void startInsertBlocks()
	{
		lastInsertBlocksStartTimestampMilis = System.currentTimeMillis();
	}
	
	public void finishInsertBlocks()
	{
		long start = lastInsertBlocksStartTimestampMilis;
		long finish = System.currentTimeMillis();
		timeSpentInsertingBlocksMilis += (start == 0 ? 0 : finish - start);		
	}
	
	public void startReadMD5Sums()
	{
		lastReadMD5SumsTimestampMilis = System.currentTimeMillis();
	}
	public void finishReadMD5Sums()
	{
		long start = lastReadMD5SumsTimestampMilis;
		long finish = System.currentTimeMillis();
		timeSpentReadingMD5SumsMilis += (start == 0 ? 0 : finish - start);		
	}

	public void startWriteMD5SumsToNetwork()
	{
		lastWriteMD5SumsToNetworkMilis = System.currentTimeMillis();
	}
	public void finishWriteMD5SumsToNetwork()
	{
		long start = lastWriteMD5SumsToNetworkMilis;
		long finish = System.currentTimeMillis();
		timeSpentWritingMD5SumsToNetworkMilis += (start == 0 ? 0 : finish - start);		
	}

	/**
	 *  Start counting the time. Set state to TRANSFER
	 **/
	@Override
	public void startTiming()
	{
		// The superclass timing starts first; the state then becomes TRANSFER.
		super.startTiming();
		state = DataProtectionPolicyDeviceState.TRANSFER;
	}

	/**
	 *  Stop counting the time. Set state to TRANSFER_ENDED
	 **/
	@Override
	public void endTiming()
	{
		super.endTiming();
		state = DataProtectionPolicyDeviceState.TRANSFER_ENDED;		
	}

	public Device getDevice()
	{
		return device;
	}

	/**
	 * Adds the length of the block's data array to the byte counters and one block to the current
	 * period. getTotalUnCompressedBytes instead derives size from block count times the device
	 * block size, and getCompressionRatio divides that by these bytes.
	 */
	public synchronized void processedBlock(Block block)
	{
		processedBytes(block.getBlockData().length);
		currentBlocks++;
	}

	/**
	 * Calls startTiming on every request, so each MD5 request sets the state back to TRANSFER.
	 */
	public synchronized void processedMD5Request(long blockMD5Count)
	{
		startTiming();
		currentMD5Requests++;
		currentBlockMD5sSent += blockMD5Count;
	}
	
	 /**
	  * Zeroes the last-period figures and the four open start times, but leaves the current
	  * counters and all totals untouched.
	  */
	 @Override
	 public synchronized void clearLastPeriod()
	    {
		 	super.clearLastPeriod();
		 
	        lastPeriodBlocks = 0;		 
	        lastPeriodMD5Requests = 0;
			lastPeriodBlockMD5sSent = 0;	        		 
			
			lastNetworkReadStartTimestampMilis = 0;
			lastInsertBlocksStartTimestampMilis = 0;		
			lastReadMD5SumsTimestampMilis = 0;
			lastWriteMD5SumsToNetworkMilis = 0;
	    }	

	/**
	 * Synchronized with the counting methods, so no increment can land between the copy into the
	 * totals and the reset below.
	 */
	@Override
	protected synchronized void sample(long lastPeriodLengthMilis) 
	{
		super.sample(lastPeriodLengthMilis);

		// Totals
		{
			// The last-period figure is whatever was counted since the previous sample; the total
			// then grows by the same amount.
			lastPeriodBlocks = currentBlocks;
			totalBlocks += lastPeriodBlocks;

			lastPeriodMD5Requests = currentMD5Requests;
			totalMD5Requests += lastPeriodMD5Requests;
			
			lastPeriodBlockMD5sSent = currentBlockMD5sSent;
			totalBlockMD5sSent += lastPeriodBlockMD5sSent;
		}
		
		// Throughput per second
		{
			// Divides by the period length in seconds; 500 blocks over a 2000 ms period gives 250
			// per second. A zero-length period gives no rate.
			long blocksPerSecond = lastPeriodLengthMilis > 0 ? (long) (lastPeriodBlocks / (lastPeriodLengthMilis/1000.0)) : 0;
			
			// A minimum of 0 counts as unset, so the first rate replaces it even when that rate is
			// 0. After that, only a smaller positive rate lowers it. Rates 0, 40, 25 give minimums
			// of 0, 40, 25.
			if(minBlocksPerSecond == 0)
			{
				minBlocksPerSecond = blocksPerSecond;
			}
			if(blocksPerSecond < minBlocksPerSecond && blocksPerSecond > 0)
			{
				minBlocksPerSecond = blocksPerSecond;
			}
			if(blocksPerSecond > maxBlocksPerSecond)
			{
				maxBlocksPerSecond = blocksPerSecond;
			}
		}		
		
		// MD5 Requests per second
		{
			// Same rate, minimum and maximum rules as for blocks, applied to MD5 requests.
			long md5RequestsPerSecond = lastPeriodLengthMilis > 0 ? (long) (lastPeriodMD5Requests / (lastPeriodLengthMilis/1000.0)) : 0;

			if(minMD5RequestsPerSecond == 0)
			{
				minMD5RequestsPerSecond = md5RequestsPerSecond;
			}
			if(md5RequestsPerSecond < minMD5RequestsPerSecond && md5RequestsPerSecond > 0)
			{
				minMD5RequestsPerSecond = md5RequestsPerSecond;
			}
			if(md5RequestsPerSecond > maxMD5RequestsPerSecond)
			{
				maxMD5RequestsPerSecond = md5RequestsPerSecond;
			}
			
		}
		
		// MD5s Sent per second
		{
			// Same rules again, for the number of block MD5s sent; one request can carry many of
			// them.
			long blockMD5sSentPerSecond = lastPeriodLengthMilis > 0 ? (long) (lastPeriodBlockMD5sSent /  (lastPeriodLengthMilis/1000.0) ) : 0;

			if(minBlockMD5sSentPerSecond == 0)
			{
				minBlockMD5sSentPerSecond = blockMD5sSentPerSecond;
			}
			if(blockMD5sSentPerSecond < minBlockMD5sSentPerSecond && blockMD5sSentPerSecond > 0)
			{
				minBlockMD5sSentPerSecond = blockMD5sSentPerSecond;
			}
			if(blockMD5sSentPerSecond > maxBlockMD5sSentPerSecond)
			{
				maxBlockMD5sSentPerSecond = blockMD5sSentPerSecond;
			}			
		}
		
			
		// Reset counters for this period
		currentBlocks = 0;
		currentMD5Requests= 0;
		currentBlockMD5sSent = 0;
	}

	public long getTotalBlocks()
	{
		return totalBlocks;
	}

	public long getMaxBlocksPerSecond()
	{
		return maxBlocksPerSecond;
	}

	public long getMinBlocksPerSecond()
	{
		return minBlocksPerSecond;
	}


	
	public long getCurrentBlocks()
	{
		return currentBlocks;
	}

	public long getLastPeriodBlocks()
	{
		return lastPeriodBlocks;
	}

	/**
	 * Adds blocks counted since the last sample, so it can be larger than getTotalBlocks between
	 * samples.
	 */
	public long getCurrentTotalBlocks()
	{
		return totalBlocks + currentBlocks;
	}

	/**
	 * Uses only sampled blocks and the superclass total time: 9000 blocks over 4.5 s gives 2000.
	 */
	public long getTotalBlocksPerSecond()
	{
		if(getTotalTimeSecondsDecimal() <= 0.0)
		{
			return 0;
		}
		
		return (long) (totalBlocks / getTotalTimeSecondsDecimal());
	}

	/**
	 * Integer division, so rates below one block per millisecond give 0: 500 blocks in 1000 ms
	 * gives 0.
	 */
	public long getTotalBlocksPerMilliSecond()
	{
		if(getTotalTimeMilis() <= 0)
		{
			return 0;
		}
		else
		{
			return totalBlocks / getTotalTimeMilis();
		}	
	}
	
	/**
	 * Uses the period length held by the superclass, converted to seconds.
	 */
	public long getLastPeriodBlocksPerSecond()
	{
		return (long) (lastPeriodBlocks / (lastPeriodLengthMilis/1000.0));
	}

	/**
	 * Returns 0 when nothing was sent in the last period.
	 */
	public long getLastPeriodBlockMD5sSentPerSecond()
	{
		if(lastPeriodBlockMD5sSent <= 0)
		{
			return 0;
		}
		return (long) (lastPeriodBlockMD5sSent / (lastPeriodLengthMilis/1000.0));
	}
	
	/**
	 * The block size comes from the device's last file system properties: 1000 blocks of 4096
	 * bytes gives 4,096,000.
	 */
	public long getTotalUnCompressedBytes()
	{
		return totalBlocks * device.getLastFileSystemProperties().getBlockSize().intValue();
	}
	
	public long getLastPeriodUnCompressedBytes(){
		// Same derivation as getTotalUnCompressedBytes, for the last period's blocks only.
		final long blockSize = device.getLastFileSystemProperties().getBlockSize().intValue();
		return lastPeriodBlocks * blockSize;
	}
	public long getTotalMD5Requests() {
		return totalMD5Requests;
	}

	public long getMaxMD5RequestsPerSecond() {
		return maxMD5RequestsPerSecond;
	}

	public long getMinMD5RequestsPerSecond() {
		return minMD5RequestsPerSecond;
	}

	public long getTotalBlockMD5sSent() {
		return totalBlockMD5sSent;
	}
	
	/**
	 * Returns 0 when nothing has been sent yet; otherwise it divides by the superclass total time
	 * in seconds.
	 */
	public long getTotalBlockMD5sSentPerSecond()
	{
		if(getTotalBlockMD5sSent() <= 0)
		{
			return 0;
		}
		return (long) (totalBlockMD5sSent / getTotalTimeSecondsDecimal());
	}

	public long getMaxBlockMD5sSentPerSecond() {
		return maxBlockMD5sSentPerSecond;
	}

	public long getMinBlockMD5sSentPerSecond() {
		return minBlockMD5sSentPerSecond;
	}

	public long getCurrentMD5Requests() {
		return currentMD5Requests;
	}

	public long getCurrentBlockMD5sSent() {
		return currentBlockMD5sSent;
	}

	public long getLastPeriodMD5Requests() {
		return lastPeriodMD5Requests;
	}

	public long getLastPeriodBlockMD5sSent() {
		return lastPeriodBlockMD5sSent;
	}
	
	/**
	 * Get the compression ratio as a fraction of whole.
	 * @return The compression ratio.
	 */
	public double getCompressionRatio()
	{
		if(getTotalBytes() == 0)
		{
			return 0;
		}
		
		// Uncompressed over stored bytes: 4,096,000 uncompressed bytes against 1,024,000 stored
		// bytes gives 4.0.
		return (double) this.getTotalUnCompressedBytes() / (double)getTotalBytes();
	}

	public DataProtectionPolicyDeviceState getState()
	{
		return state;
	}

	public void setState(DataProtectionPolicyDeviceState state)
	{
		this.state = state;
	}
	
	/**
	 * A null state is not finished.
	 */
	public boolean isFinished()
	{
		return DataProtectionPolicyDeviceState.isFinished(state);
	}

	public boolean isHasDetails() {
		return DataProtectionPolicyDeviceState.isHasDetails(state);
	}

	public boolean isRunning() {
		if(state == DataProtectionPolicyDeviceState.TODO) {
			return false;
		}
		else if(isFinished()) {
			return false;
		}
		else {
			return true;
		}
	}


	public void startedDevice()
	{
		startedDeviceTimestamp = new Date();
		setState(DataProtectionPolicyDeviceState.STARTED);
	}

	/**
	 * Records the end time either way; only the state differs, FINISHED or ERROR.
	 */
	public void finishedDevice(boolean successful)
	{
		finishedDeviceTimestamp = new Date();
		if(successful) {
			setState(DataProtectionPolicyDeviceState.FINISHED);
		} else {
			setState(DataProtectionPolicyDeviceState.ERROR);
		}
	}

	public void startedSnapshot() {
		startedSnapshotTimestamp = new Date();
		setState(DataProtectionPolicyDeviceState.SNAPSHOT);
	}

	/**
	 * Records the time only; the state stays SNAPSHOT until another call changes it.
	 */
	public void finishedSnapshot() {
		finishedSnapshotTimestamp = new Date();
	}

	public void startedExcludes() {
		startedExcludesTimestamp = new Date();
		setState(DataProtectionPolicyDeviceState.EXCLUDES);
	}

	public void finishedExcludes() {
		finishedExcludesTimestamp = new Date();
	}

	/**
	 * A non-null timestamp is the only test. The flag stays true once set, because no method
	 * clears it.
	 */
	public boolean isHasStartedSnapshot() {
		if(startedSnapshotTimestamp != null) {
			return true;
		}
		return false;
	}
	public boolean isHasFinishedSnapshot() {
		if(finishedSnapshotTimestamp != null) {
			return true;
		}
		return false;
	}

	public boolean isHasStartedExcludes() {
		if(startedExcludesTimestamp != null) {
			return true;
		}
		return false;
	}
	public boolean isHasFinishedExcludes() {
		if(finishedExcludesTimestamp != null) {
			return true;
		}
		return false;
	}
	public Date getStartedDeviceTimestamp() {
		return startedDeviceTimestamp;
	}
	public Date getFinishedDeviceTimestamp() {
		return finishedDeviceTimestamp;
	}
	public Date getStartedSnapshotTimestamp() {
		return startedSnapshotTimestamp;
	}
	public Date getFinishedSnapshotTimestamp() {
		return finishedSnapshotTimestamp;
	}
	public Date getStartedExcludesTimestamp() {
		return startedExcludesTimestamp;
	}
	public Date getFinishedExcludesTimestamp() {
		return finishedExcludesTimestamp;
	}
	/**
	 * A recorded finish time always wins. Without one, the end is the current time while the task
	 * runs, or the task completion time once it has stopped. For example, start 10:00:00, no
	 * finish and completion 10:00:30 gives 30000.
	 */
	public long getTimeElapsedForDeviceMilis(TaskExecutionContext taskExecutionContext) {
		if(startedDeviceTimestamp == null) {
			return 0L;
		}
		else {
			if(taskExecutionContext.isRunning() && finishedDeviceTimestamp == null) {
				return new Date().getTime() - startedDeviceTimestamp.getTime();
			}
			else if(!taskExecutionContext.isRunning() && finishedDeviceTimestamp == null) {
				/*
				 * task finished without a finish timestamp for this device, use the task completionTime instead
				 */
				return taskExecutionContext.getCompletionTime().getTime() -  startedDeviceTimestamp.getTime();
			}
			else {
				return finishedDeviceTimestamp.getTime() - startedDeviceTimestamp.getTime();
			}
		}
	}

	/**
	 * Same three cases as the device timing, applied to the snapshot timestamps.
	 */
	public long getTimeElapsedForSnapshotMilis(TaskExecutionContext taskExecutionContext) {
		if(startedSnapshotTimestamp == null) {
			return 0L;
		}
		else {
			if(taskExecutionContext.isRunning() && finishedSnapshotTimestamp == null) {
				return new Date().getTime() - startedSnapshotTimestamp.getTime();
			}
			else if(!taskExecutionContext.isRunning() && finishedSnapshotTimestamp == null) {
				/*
				 * task finished without a finish timestamp for the snapshot, use the task completionTime instead
				 */
				return taskExecutionContext.getCompletionTime().getTime() -  startedSnapshotTimestamp.getTime();
			}
			else {
				return finishedSnapshotTimestamp.getTime() - startedSnapshotTimestamp.getTime();
			}
		}
	}

	/**
	 * Same three cases as the device timing, applied to the excludes timestamps.
	 */
	public long getTimeElapsedForExcludesMilis(TaskExecutionContext taskExecutionContext) {
		if(startedExcludesTimestamp == null) {
			return 0L;
		}
		else {
			if(taskExecutionContext.isRunning() && finishedExcludesTimestamp == null) {
				return new Date().getTime() - startedExcludesTimestamp.getTime();
			}
			else if(!taskExecutionContext.isRunning() && finishedExcludesTimestamp == null) {
				/*
				 * task finished without a finish timestamp for the excludes, use the task completionTime instead
				 */
				return taskExecutionContext.getCompletionTime().getTime() -  startedExcludesTimestamp.getTime();
			}
			else {
				return finishedExcludesTimestamp.getTime() - startedExcludesTimestamp.getTime();
			}
		}
	}

	public long getTimeSpentInNetworkReadMilis()
	{
		return timeSpentInNetworkReadMilis;
	}

	public long getTimeSpentInsertingBlocksMilis() 
	{
		return timeSpentInsertingBlocksMilis;
	}

	public long getTimeSpentReadingMD5SumsMilis()
	{
		return timeSpentReadingMD5SumsMilis;
	}
	
	public long getTimeSpentWritingMD5SumsToNetworkMilis() 
	{
		return timeSpentWritingMD5SumsToNetworkMilis;
	}

	public long getProgressTotalBlocksProcessed() {
		return progressTotalBlocksProcessed;
	}

	/**
	 * Callers supply this count; it may exceed the total to process, and getProgressPercent then
	 * clamps to 1.0.
	 */
	public void setProgressTotalBlocksProcessed(long progressTotalBlocksProcessed) {
		this.progressTotalBlocksProcessed = progressTotalBlocksProcessed;
	}

	public long getProgressTotalBlocksToProcess() {
		return progressTotalBlocksToProcess;
	}

	public void setProgressTotalBlocksToProcess(long progressTotalBlocksToProcess) {
		this.progressTotalBlocksToProcess = progressTotalBlocksToProcess;
	}
	
	//
	// Methods for calculating progress
	//


	/**
	 * Is Progress Available? We require the following:
	 * <p>
	 *   - Backup Type is set<br>
	 *   - ProgressTotalBlocksToProcess > 0<br>
	 *   - State TRANSFER, TRANSFER_ENDED or FINISHED<br>
	 *   
	 * @return True if progress data is available for this device backup, otherwise false.
	 */
	public boolean isProgressAvailable() 
	{
		if(this.backupType == null) {
			return false;
		}
		if(progressTotalBlocksToProcess <= 0) {
			return false;
		}
		if( ! (  getState() == DataProtectionPolicyDeviceState.TRANSFER
				|| getState() == DataProtectionPolicyDeviceState.TRANSFER_ENDED
				|| getState() == DataProtectionPolicyDeviceState.FINISHED ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Get the Progress of the task as percentage.
	 * 
	 * @return The progress from 0 to 100
	 */
	public int getProgress()
	{
		// Truncates rather than rounds: 0.456 gives 45. Any finished state gives 100.
		return (int)(PROGRESS_100_PERCENT * getProgressPercent());
	}
	
	
	/**
	 * Get the Progress of the task as fraction of whole.
	 * 
	 * @return The progress from 0.0 to 1.0
	 */
	public double getProgressPercent()
	{
		// Every finished state, including ERROR and NOT_MOUNTED, reports full progress before
		// availability is checked.
		if(isFinished()) {
			return 1.0;
		}
		else if(! isProgressAvailable() ) {
			return 0.0;
		}
		
		// For example, 300 of 1200 blocks gives 0.25. A processed count above the total is clamped
		// to 1.0.
		double progress = (double)progressTotalBlocksProcessed / (double)progressTotalBlocksToProcess;
		if(progress > 1.0) {
			return 1.0;
		}
		else {
			return progress;
		}
		
	}

	/**
	 * Can be negative if more blocks were reported processed than expected.
	 */
	public long getProgressBlocksRemaining() {
		return progressTotalBlocksToProcess - progressTotalBlocksProcessed;
	}

	/**
	 * A scan rate is reported only for CHECKSUM backups. It divides the externally set processed
	 * count by the superclass total time in seconds.
	 */
	public double getAverageBlocksScannedPerSecondDouble()
	{
		if(backupType == null) {
			return 0;
		}
		if(backupType != RecoveryPointMembership.BackupType.CHECKSUM) {
			return 0;
		}
		
		double blocksPerSecond = 0;
		if(getTotalTimeSecondsDecimal() > 0) {
			blocksPerSecond = (double)progressTotalBlocksProcessed / getTotalTimeSecondsDecimal();
		}
		
		return blocksPerSecond;
	}

	public long getAverageBlocksScannedPerSecond()
	{
		return (long)getAverageBlocksScannedPerSecondDouble();
	}
	
	//
	// Stats of active tasks
	//

	public double getProgressBlocksPerSecondDouble()
	{
		// CHECKSUM backups use the scanned-block average; all other types use the sampled block
		// rate, truncated to a whole number.
		if(backupType == RecoveryPointMembership.BackupType.CHECKSUM) {
			if(isFinished()) {
				return getAverageBlocksScannedPerSecondDouble();
			}
			else {
				return getAverageBlocksScannedPerSecondDouble();
			}
		}
		else {
			return getTotalBlocksPerSecond();
		}
	}

	public Long getProgressBlocksPerSecond()
	{
		return (long)getProgressBlocksPerSecondDouble();
	}
	

	/**
	 * Returns null when progress is unavailable, and 0 when finished or when progress reads a full
	 * 100.
	 */
	public Long getEstimatedTimeRemainingSeconds() 
	{
		double estimatedTime = 0;
		if(isProgressAvailable()) {
			if(isFinished()) {
				return 0L;
			}
			else if(getProgress() == 100) {
				return 0L;
			}
			else {
				// Remaining blocks divided by the current rate: 600 blocks at 150 per second gives
				// 4 seconds. A rate of 0 gives infinity, which the cast turns into Long.MAX_VALUE.
				estimatedTime = (double)getProgressBlocksRemaining() / getProgressBlocksPerSecondDouble();
				if(estimatedTime < 0) {
					return 0L;
				}
				else {
					return (long)estimatedTime;
				}
			}
		}
		else {
			return null;
		}
	}

	public Long getEstimatedTimeRemainingMilis() 
	{
		Long seconds = getEstimatedTimeRemainingSeconds();
		// no estimate while progress is unavailable
		if(seconds == null) {
			return null;
		}
		// With no rate yet the seconds are Long.MAX_VALUE, which would overflow here.
		return seconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : seconds * 1000;
	}
	
	/**
	 * Two instances are equal when they share the task execution context id and equal devices;
	 * counters and state play no part.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if( ! (obj instanceof DataProtectionPolicyDeviceStats) )
		{
			return false;
		}
		else
		{
			if(   ((DataProtectionPolicyDeviceStats)obj).getTaskExecutionContextID().equals(this.getTaskExecutionContextID())
					&& this.device.equals(((DataProtectionPolicyDeviceStats)obj).getDevice()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}



}
