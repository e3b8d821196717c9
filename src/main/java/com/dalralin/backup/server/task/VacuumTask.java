/*
 * Vacuums every non-removed device of a disk safe. setUp publishes a VacuumStats in STARTED state
 * and saves the context. vacuumBlockStore opens the disk safe if needed, records its encryption
 * and compression settings, and sums free pages across devices as the progress total. It then runs
 * a VacuumWorker for each device with the shared stats, and run sets the final task and stats
 * states afterwards.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.entity.VacuumTaskExecutionContext;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.VacuumWorker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

public class VacuumTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;

	@I18NMessage("Could not vacuum disk safe")
	public static final String COULD_NOT_VACUUM_DISK_SAFE = "Errors.Main.could-not-vacuum-disk-safe";

	protected TaskAlert alert = null;
	private VacuumStats vacuumStats;

	public VacuumTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	@Override
	protected void setUp() {
		super.setUp();
		this.vacuumStats = new VacuumStats(this.ctx_);
		vacuumStats.state = VacuumDeviceState.STARTED;
		// Saving right away makes the STARTED stats visible before the disk safe is even opened.
		ctx_.addContextData(VacuumTaskExecutionContext.VACUUM_STATS_KEY, vacuumStats);
		this.saveTaskExecutionContext();
	}

	@Override
	public void run() throws InterruptedException {
		this.setUp();
		try {
			this.vacuumBlockStore();
		} finally {
			ctx_.setRunningStatus(null);
			ctx_.setState( (!isErrorDuringExecution() ? TaskState.FINISHED : TaskState.ERROR) );
			// Done in the finally, so the stats state and timing are closed out even when
			// vacuuming is interrupted.
			vacuumStats.state = isErrorDuringExecution() ? VacuumDeviceState.ERROR : VacuumDeviceState.FINISHED;
			vacuumStats.endTiming();
		}

	}

	/**
	 * Needs dsmd to be open; vacuumBlockStore calls it only after opening. Each device's vacuum
	 * handle is opened just to read its free page count and is closed again. A device whose handle
	 * fails adds nothing, so the progress total can be lower than the pages later processed.
	 */
	public void calculatePages() {
		long totalPages = 0;

		for (Device device : dsmd.getNonremovedDevices()) {
			try {
				VacuumHandle handle = dsmd.startVacuum(device.getUniqueID());
				try {
					totalPages += handle.getFreePageCount();
				} finally {
					handle.close();
				}
			} catch (MetaDataException e) {
				// ignore
			}
		}
		vacuumStats.setProgressTotalPagesToProcess(totalPages);
	}

	public void vacuumBlockStore() throws InterruptedException {
		checkInterrupt();
		try {
			if (dsmd == null) {
				try {
					dsmd = DiskSafeManager.getInstance().openDiskSafe(diskSafePointer.getDiskSafeFile());
				} catch (MetaDataException e) {
					alertErrorWithException(e, COULD_NOT_VACUUM_DISK_SAFE, COULD_NOT_OPEN_DISK_SAFE);
					// The alert ends the task in ERROR, and the finally returns nothing because
					// dsmd is still null.
					return;
				}
			}
			EncryptionType encryptionType = dsmd.getEncryptionType();
			CompressionType compType = dsmd.getCompType();
			Integer compLevel = dsmd.getCompLevel();

			Map<String, Serializable> map = new HashMap<String, Serializable>();
			map.put(VacuumTaskExecutionContext.ENCRYPTION_TYPE_KEY, encryptionType);
			map.put(VacuumTaskExecutionContext.COMPRESSION_TYPE_KEY, compType);
			map.put(VacuumTaskExecutionContext.COMPRESSION_LEVEL_KEY, compLevel);

			this.calculatePages();
			this.ctx_.addContextData(map);

			// Both sizes start at the disk safe's current size.
			vacuumStats.setBytesBeforeVacuum(dsmd.getSizeInBytes());
			vacuumStats.setBytesAfterVacuum(dsmd.getSizeInBytes());

			// A failing device is alerted and skipped so the rest are still vacuumed; the alert
			// sets the task to ERROR.
			for (Device device : dsmd.getNonremovedDevices()) {

				try {
					VacuumWorker worker = new VacuumWorker(this.ctx_, this.dsmd, device.getUniqueID(), this.vacuumStats);
					worker.run();
				} catch (AgentWorkerException e) {
					assureAlertErrorWithException(e, COULD_NOT_VACUUM_DISK_SAFE, COULD_NOT_VACUUM_DISK_SAFE);
					continue;
				}
			}
		} finally {
			if (dsmd != null)
				DiskSafeManager.getInstance().returnDiskSafe(diskSafePointer.getDiskSafeFile(), dsmd);
		}
	}

	@Override
	public boolean scheduleable() {
		// Reports that this task cannot be scheduled, unlike the merge and restore tasks.
		return false;
	}
}
