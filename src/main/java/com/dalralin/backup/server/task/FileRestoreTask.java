/*
 * Restores files from one recovery point of a disk safe to an agent. run calls setUp and then
 * performRestore. performRestore reads the FileRestoreSpec from the task instance data, publishes
 * a FileRestoreStats in the context, and opens the disk safe and the recovery point. It optionally
 * runs an EstimateFileRestoreSizeWorker, then connects to the agent and hands the spec, stats,
 * channel and recovery point to an AgentRestoreFilesWorker. getRestoredFiles reads back that
 * worker's results once it exists.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.worker.AgentRestoreFilesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.EstimateFileRestoreSizeWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class FileRestoreTask extends BaseDiskSafeTask {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private static final Logger logger = LoggerFactory.getLogger(FileRestoreTask.class);

	private FileRestoreSpec fileRestoreSpec;
	private TaskAlert restoreErrorsAlert = null;

	protected FileRestoreStats fileRestoreStats;
	protected AgentRestoreFilesWorker restoreFilesWorker = null;

	@I18NMessage("One or more files failed restore")
	public static final String ONE_OR_MORE_FILES_FAILED_RESTORE_ALERT = "Alerts.Main.one-or-more-files-failed-restore";

	@I18NMessage("Errors encountered during file restore")
	public static final String ERRORS_ENCOUNTERED_DURING_FILE_RESTORE = "Errors.Main.errors-encountered-during-file-restore";

	public FileRestoreTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	public boolean scheduleable() {
		return true;
	}

	/**
	 * Returns an empty list until performRestore has created the restore worker. That happens only
	 * after a successful connectAndAuthenticate, so a failed connection leaves the list empty.
	 */
	public List<RestoredFile> getRestoredFiles() {
		if (null != restoreFilesWorker)
			return restoreFilesWorker.getRestoredFiles();
		return new ArrayList<RestoredFile>();
	}

	@Override
	public void run() throws InterruptedException {
		super.setUp();

		try {
			performRestore();
		} finally {
			// Runs even when performRestore throws or is interrupted, so the context always leaves
			// the running state; errors alerted during the restore make it ERROR.
			ctx_.setState(!isErrorDuringExecution() ? TaskState.FINISHED : TaskState.ERROR);
		}
	}

	protected void performRestore() throws InterruptedException {
		TaskInstanceData tid = diskSafeTaskInstance.getData().get(RestoreFilesTaskExecutionContext.RESTORE_SPEC_KEY);
		fileRestoreSpec = (FileRestoreSpec) tid.getData();

		this.fileRestoreStats = new FileRestoreStats(this.ctx_.getId());
		this.fileRestoreStats.startTiming();
		try {

			// The stats object goes into the context before any work starts, so its timing and
			// counters are visible while the estimate and transfer run.
			setContextData(RestoreFilesTaskExecutionContext.RESTORE_STATS_KEY, fileRestoreStats);
			DiskSafeMetaData dsmd = null;
			RecoveryPoint rp = null;
			File dsf = diskSafeTaskInstance.getDiskSafePointer().getDiskSafeFile();
			try {
				dsmd = DiskSafeManager.getInstance().openDiskSafe(dsf);
				try {
					rp = dsmd.openRecoveryPointForReading(this.fileRestoreSpec.getRecoveryPointID());
					// The estimate pass is optional and runs before any agent connection, filling
					// in the estimated object count and size on the stats.
					if (this.fileRestoreSpec.getEstimateRestoreSize()) {
						this.fileRestoreStats.startedEstimate();

						EstimateFileRestoreSizeWorker estimateWorker = new EstimateFileRestoreSizeWorker(ctx_, fileRestoreSpec, rp);
						estimateWorker.run();
						this.fileRestoreStats.setEstimatedObjectCount(estimateWorker.getObjectsProcessed());
						this.fileRestoreStats.setEstimatedRestoreSize(estimateWorker.getEstimatedRestoreSize());

						this.fileRestoreStats.finishedEstimate();
					}

					if (connectAndAuthenticate()) {

						// osFlags is read only after connectAndAuthenticate succeeds; the Windows
						// flag is stored on the spec as well as passed to the worker.
						boolean isWindows = (osFlags == CommonProto.SystemVersionInfo.OsFlags.Windows);
						this.fileRestoreSpec.setWindows(isWindows);

						this.fileRestoreStats.startedTransfer();

						restoreFilesWorker = new AgentRestoreFilesWorker(ctx_, this.fileRestoreSpec, this.fileRestoreStats, channel, isWindows, rp);

						restoreFilesWorker.run();
						this.fileRestoreStats.finishedTransfer();
					}
				} finally {
					// The recovery point is closed before the disk safe is handed back to
					// DiskSafeManager; rp stays null when opening it failed.
					if (rp != null)
						rp.close();
					DiskSafeManager.getInstance().returnDiskSafe(dsf, dsmd);
				}
			} catch (AgentWorkerException e) {
				assureAlertErrorWithException(e, ONE_OR_MORE_FILES_FAILED_RESTORE_ALERT, ERRORS_ENCOUNTERED_DURING_FILE_RESTORE);
			} catch (MetaDataException e) {
				assureAlertErrorWithException(e, ONE_OR_MORE_FILES_FAILED_RESTORE_ALERT, ERRORS_ENCOUNTERED_DURING_FILE_RESTORE);
			}
		} finally {
			// Runs whether or not a connection was made, and stops the stats timer started at the
			// top of the method.
			closeConnection();
			this.fileRestoreStats.endTiming();
		}
	}
}
