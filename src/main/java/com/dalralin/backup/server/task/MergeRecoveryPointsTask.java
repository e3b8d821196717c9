/*
 * Merges a sorted list of recovery points in one disk safe, using one MergeRecoveryPointWorker per
 * point. run reads the IDs from the task instance data, sorts them ascending and calls
 * mergeRecoveryPoints. That method publishes the IDs and a MergeRecoveryPointsStats in the
 * context, opens the disk safe if no handle is held, and records its encryption and compression
 * settings. Each successful merge is appended to the context's merged list and the context is
 * saved; each failed one raises an alert and the loop moves on. The disk safe is returned to
 * DiskSafeManager at the end.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.MergeRecoveryPointWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

public class MergeRecoveryPointsTask extends BaseDiskSafeTask {
	static final long serialVersionUID = 1L;

	@I18NMessage("Merging recovery point #{0}")
	public final static String DELETING_RECOVERY_POINT = "Messages.Main.deleting-recovery-point";

	@I18NMessage("Merging data for device {0} ({1}) from recovery point #{2}")
	public final static String REMOVING_DATA_FOR_DEVICE_FROM_RECOVERY_POINT = "Message.Main.removing-data-for-device-from-recovery-point";

	@I18NMessage("Recovery point #{0} deleted")
	public final static String RECOVERY_POINT_DELETED = "Messages.Main.recovery-point-deleted";

	@I18NMessage("Could not remove device {0} ({1}) from recovery point #{2}")
	public final static String COULD_NOT_REMOVE_DEVICE_FROM_RECOVERY_POINT = "Errors.Main.could-not-remove-device-from-recovery-point";

	@I18NMessage("Errors encountered while merging recovery point(s)")
	public final static String ERRORS_ENCOUNTERED_WHILE_MERGING_RECOVERY_POINTS = "Errors.Main.errors-encountered-while-merging-recovery-point";

	@I18NMessage("Could not open disk safe")
	public final static String COULD_NOT_OPEN_DISK_SAFE = "Errors.Main.could-not-open-disk-safe";

	@I18NMessage("Could not merge recovery points")
	public final static String COULD_NOT_MERGE_RECOVERY_POINTS = "Errors.Main.could-not-merge-recovery-points";

	@I18NMessage("Could not open recovery point for deleting")
	public final static String COULD_NOT_OPEN_RECOVERY_POINT_FOR_DELETING = "Errors.Main.could-not-open-recovery-point-for-deleting";

	@I18NMessage("Recovery point #{0} is not in AVAILABLE state")
	public final static String RECOVERY_POINT_IS_NOT_IN_AVAILABLE_STATE = "Errors.Main.recovery-point-is-not-in-available-state";

	@I18NMessage("Merging recovery point {0}")
	public static final String MERGING_RECOVERY_POINT = "Messages.Main.merging-recovery-point";
	
	@I18NMessage("Not all recovery points were merged successfully")
	public static final String NOT_ALL_RECOVERY_POINTS_WERE_MERGED_SUCCESSFULLY = "Errors.Main.not-all-recovery-points-were-merged-successfully";
	
	@I18NMessage("Successfully merged recovery point {0}")
	public static final String SUCCESSFULLY_MERGED_RECOVERY_POINT = "Messages.Main.successfully-merged-recovery-point";
	
	@I18NMessage("Failed to merge recovery point {0}")
	public static final String FAILED_TO_MERGE_RECOVERY_POINT = "Errors.Main.error-failed-to-merge-recovery-point";
	
	protected List<Long> recoveryPointIDs;
	protected MergeRecoveryPointsStats stats;
	protected TaskAlert alert = null;

	public MergeRecoveryPointsTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	public boolean scheduleable() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() throws InterruptedException {
		this.setUp();

		TaskInstanceData tid = diskSafeTaskInstance.getData().get(MergeRecoveryPointsTaskExecutionContext.RECOVERY_POINT_IDS_KEY);
		this.recoveryPointIDs = (List<Long>) tid.getData();
		// Sorting ascending means points are merged in increasing ID order, e.g. [7, 3, 5] is
		// processed as 3, 5, 7; the sort works on the list held in the task instance data itself.
		Collections.sort(this.recoveryPointIDs);

		try {
			this.mergeRecoveryPoints();
		} finally {
			// Clears the running status and sets the final state even when merging is interrupted
			// or returns early; any alert raised during the merge makes the state ERROR.
			ctx_.setRunningStatus(null);
			ctx_.setState(!isErrorDuringExecution() ? TaskState.FINISHED : TaskState.ERROR);
		}
	}

	protected void mergeRecoveryPoints() throws InterruptedException {
		Map<String, Serializable> contextData = new HashMap<String, Serializable>();
		this.stats = new MergeRecoveryPointsStats();
		// A copy of the sorted ID list is stored, so the context holds its own list rather than
		// the task's.
		contextData.put(MergeRecoveryPointsTaskExecutionContext.RECOVERY_POINT_IDS_KEY, new ArrayList<Long>(recoveryPointIDs));
		contextData.put(MergeRecoveryPointsTaskExecutionContext.MERGE_RECOVERY_POINTS_STATS_KEY, stats);
		this.setContextData(contextData);
		// Interruption is checked after the IDs and stats are published and before the disk safe
		// is opened.
		checkInterrupt();
		try {
			// The disk safe is opened here only when no handle is held yet; the finally below
			// returns it to DiskSafeManager either way.
			if (dsmd == null) {
				try {
					dsmd = DiskSafeManager.getInstance().openDiskSafe(diskSafePointer.getDiskSafeFile());
				} catch (MetaDataException e) {
					// When the disk safe cannot be opened the task alerts and returns; dsmd is
					// still null then, so the finally returns nothing.
					alertErrorWithException(e, COULD_NOT_MERGE_RECOVERY_POINTS, COULD_NOT_OPEN_DISK_SAFE);
					return;
				}
			}
			EncryptionType encryptionType = dsmd.getEncryptionType();
			CompressionType compType = dsmd.getCompType();
			Integer compLevel = dsmd.getCompLevel();

			// These settings are copied into the context as plain values under the context's
			// encryption and compression keys before any merge starts.
			Map<String, Serializable> dsmdSettings = new HashMap<String, Serializable>();
			dsmdSettings.put(MergeRecoveryPointsTaskExecutionContext.ENCRYPTION_TYPE_KEY, encryptionType);
			dsmdSettings.put(MergeRecoveryPointsTaskExecutionContext.COMPRESSION_TYPE_KEY, compType);
			dsmdSettings.put(MergeRecoveryPointsTaskExecutionContext.COMPRESSION_LEVEL_KEY, compLevel);
			
			this.ctx_.addContextData(dsmdSettings);

			for (Long recoveryPointID : recoveryPointIDs) {
				// Interruption is checked before each point, so an interrupt takes effect after
				// the current merge finishes and leaves the remaining IDs unmerged.
				checkInterrupt();
				setVerboseRunningStatus(MERGING_RECOVERY_POINT, recoveryPointID);
				this.info(MERGING_RECOVERY_POINT, recoveryPointID);
				MergeRecoveryPointWorker w = new MergeRecoveryPointWorker(this.ctx_, this.dsmd, recoveryPointID);
				try {
					w.run();
					this.info(SUCCESSFULLY_MERGED_RECOVERY_POINT, recoveryPointID);
					MergedRecoveryPoint rp = w.getMergedRecoveryPoint();
					((MergeRecoveryPointsTaskExecutionContext) ctx_).getMergedRecoveryPoints().add(rp);
					// The stored value is the number of points merged so far, not the list itself;
					// after the second success it is 2.
					ctx_.addContextData(MergeRecoveryPointsTaskExecutionContext.MERGED_RECOVERY_POINTS_KEY, ((MergeRecoveryPointsTaskExecutionContext) ctx_).getMergedRecoveryPoints().size());
					// Saving after every success keeps the persisted context in step with the
					// merges already done.
					saveTaskExecutionContext();
				} catch (AgentWorkerException e) {
					// A failed point is alerted with its ID and skipped; later points are still
					// merged, and the alert makes run end in ERROR.
					assureAlertErrorWithException(e, NOT_ALL_RECOVERY_POINTS_WERE_MERGED_SUCCESSFULLY, FAILED_TO_MERGE_RECOVERY_POINT, recoveryPointID);
				}
				
			}
		} finally {
			if (dsmd != null)
				DiskSafeManager.getInstance().returnDiskSafe(diskSafePointer.getDiskSafeFile(), dsmd);

		}
	}
}
