/*
 * Deletes one recovery point from an open disk safe: mergeRecoveryPoint opens it for deleting,
 * removes the block data of each device membership, marks it deleted and records a
 * MergedRecoveryPoint that the caller reads with getMergedRecoveryPoint. run first registers this
 * worker's BlockStoreSignal with the task signal, and that same signal object is handed to each
 * membership delete. The recovery point is closed whether the merge succeeds or fails.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.util.Collection;

import mazz.i18n.annotation.I18NMessage;

public class MergeRecoveryPointWorker extends BaseWorker {
	@I18NMessage(value = "Removing data for device {0} ({1}) from recovery point {2}")
	public static final String	REMOVING_DATA_FOR_DEVICE_FROM_RECOVERY_POINT = "Message.Main.removing-data-for-device-from-recovery-point";
	
	@I18NMessage(value = "Errors encountered while merging recovery point")
	public static final String	ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINT	= "Alerts.Main.errors-encountered-while-merging-recovery-point";
	
	@I18NMessage(value="Error merging device {0} ({1}) in recovery point {2}")
	public static final String	ERROR_REMOVING_DEVICE_FROM_RECOVERY_POINT = "Errors.Main.error-removing-device-from-recovery-point";
	
	@I18NMessage(value = "Failed to open recovery point {0} for deleting")
	public static final String	FAILED_TO_OPEN_RECOVERY_POINT_FOR_DELETING	= "Errors.Main.failed-to-open-recovery-point-for-deleting";
	public static final String MERGED_RECOVERY_POINTS = "removedRecoveryPoints";
	
	/**
	 * The key joins both class names with a dot, so this signal has its own entry among the
	 * extended signals.
	 */
	public static final String EXTENDED_SIGNAL_KEY = MergeRecoveryPointWorker.class.getName()+"."+BlockStoreSignal.class.getName();
	
	DiskSafeMetaData	dsmd;
	/**
	 * One signal per worker instance; it is both registered in run and passed to each
	 * deleteMembership call.
	 */
	BlockStoreSignal	bsSignal = new BlockStoreSignal();
	Long			recoveryPointToMerge;
	/**
	 * Stays null unless every membership was removed and the point was marked deleted.
	 */
	MergedRecoveryPoint mergedRecoveryPoint;
	public MergeRecoveryPointWorker(final TaskExecutionContext ctx,final DiskSafeMetaData dsmd,final Long recoveryPointToMerge) {
		super(ctx);
		// The safe is checked here and again in run, since it could be closed between construction
		// and running.
		if (!dsmd.isOpen()) {
			throw new IllegalArgumentException("MergeRecoveryPointWorker given a closed safe");
		}
		this.dsmd = dsmd;
		this.recoveryPointToMerge = recoveryPointToMerge;
	}
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		if (!dsmd.isOpen()) {
			throw new IllegalStateException("MergeRecoveryPointWorker running with a closed disk safe");
		}
		// Without a task signal nothing is registered, but bsSignal is still passed to the
		// deletes.
		if (signal != null) {
			signal.addExtendedSignal(EXTENDED_SIGNAL_KEY, bsSignal);
		}
		mergeRecoveryPoint(recoveryPointToMerge);
	}
	
	public void mergeRecoveryPoint(final Long rpId) throws AgentWorkerException, InterruptedException {
		RecoveryPoint rp = null;
		try{
			// An open failure is rethrown with the id, before anything is removed.
			rp = dsmd.openRecoveryPointForDeleting(rpId);
		} catch (MetaDataException e) {
			throw new AgentWorkerException(e,FAILED_TO_OPEN_RECOVERY_POINT_FOR_DELETING,rpId);
		}
		try{
			Collection<RecoveryPointMembership> memberships = rp.getRecoveryPointMemberships();
			for (RecoveryPointMembership m: memberships) {
				// Check for interrupt
				checkInterrupt();
				
				String uniqueId = m.getUniqueID();
				String mountPoint = m.getPrimaryMountPoint();
				setVerboseRunningStatus(REMOVING_DATA_FOR_DEVICE_FROM_RECOVERY_POINT,mountPoint,uniqueId, rp.getId().toString());
				try {
					rp.deleteMembership(uniqueId, null, bsSignal, null);
				} catch (BlockStoreException e) {
					// The first failing device stops the loop; the finally block still closes the
					// point.
					throw new AgentWorkerException(e,ERROR_REMOVING_DEVICE_FROM_RECOVERY_POINT,mountPoint,uniqueId,rp.getId());
				}
			}
			// Reached only after every membership was removed without an exception.
			rp.setAsDeleted();
			mergedRecoveryPoint = new MergedRecoveryPoint(ctx,rp.getId(),rp.getCreatedOnTimestamp());
		} finally {
			// rp is non-null here, because a failed open already threw before this try.
			rp.close();
		}

		
	}
	
	public MergedRecoveryPoint getMergedRecoveryPoint() {
		return mergedRecoveryPoint;
	}
}
