/*
 * Runs a vacuum of one device in an open disk safe as a worker task. run registers the worker's
 * block store signal, then vacuumDevice opens a vacuum handle. It repeats passes until the handle
 * reports no free pages or a pass makes no progress, sizing each pass from the space left on the
 * block store's partition. Progress goes to the task context as status messages and to the shared
 * VacuumStats one page at a time, and the handle is closed however the passes end.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.task.VacuumStats;

import java.io.File;

import mazz.i18n.annotation.I18NMessage;

public class VacuumWorker extends BaseWorker
{
    public static final String EXTENDED_SIGNAL_KEY = VacuumWorker.class.getName() + "." + BlockStoreSignal.class.getName();  

	/**
	 * Upper bound on pages per pass; with ASSUMED_PAGE_SIZE of 32768 bytes this caps one pass at
	 * 8192 pages, or 256 MiB.
	 */
	public static final int PAGES_PER_QUERY = 0x2000;
	public static final int ASSUMED_PAGE_SIZE = 0x8000;
	
	@I18NMessage("Failed to vacuum device {0}")
	public static final String FAILED_TO_VACUUM_DEVICE = "Errors.Main.failed-to-vacuum-device";

	@I18NMessage("Block store does not exist! ({0})")
	public static final String BLOCK_STORE_DOES_NOT_EXIST = "Errors.Main.block-store-does-not-exist";

	@I18NMessage("Not enough usable space on partition")
	public static final String NOT_ENOUGH_USABLE_SPACE = "Errors.Main.not-enough-usable-space";

	@I18NMessage("Starting vacuum for device {0}")
	public static final String STARTING_VACUUM_FOR_DEVICE = "Errors.Main.starting-vacuum-for-device";

	@I18NMessage("Vacuuming device {0}  ({1})  ({2} / {3})")
	public static final String VACUUMING_DEVICE_PAGE = "Errors.Main.vacuuming-device-page";

	@I18NMessage("Finished vacuuming device {0}")
	public static final String FINISHED_VACUUMING_DEVICE = "Errors.Main.finished-vacuuming-device";


	DiskSafeMetaData dsmd; 
	BlockStoreSignal bsSignal = new BlockStoreSignal();
	String deviceUidToVacuum;
	VacuumStats vacuumStats;

	/**
	 * Rejects a closed disk safe at once; run checks again because the safe may be closed before
	 * the worker runs.
	 */
	public VacuumWorker(final TaskExecutionContext ctx, final DiskSafeMetaData diskSafeMetaData, final String deviceUidToVacuum, final VacuumStats vacuumStats)
	{
		super(ctx);

		if( !diskSafeMetaData.isOpen() ) throw new IllegalArgumentException("VacuumWorker given a closed disk safe");

		this.dsmd = diskSafeMetaData;
		this.deviceUidToVacuum = deviceUidToVacuum;
		this.vacuumStats = vacuumStats;
	}

	@Override
	public void run() throws AgentWorkerException, InterruptedException
	{
		if( !dsmd.isOpen() ) throw new IllegalStateException("VacuumWorker running with a closed disk safe");

		if( signal != null ) signal.addExtendedSignal(EXTENDED_SIGNAL_KEY, bsSignal);

		this.vacuumDevice(this.deviceUidToVacuum);
	}

	/**
	 * Lets a pass use half the usable space of the block store's partition, counted in assumed
	 * pages. Example: 100 MiB usable gives 50 MiB, or 1600 pages, so 1600 is returned; 1 GiB
	 * usable gives 16384 pages, capped to 8192; less than 64 KiB usable gives 0 pages and an
	 * AgentWorkerException.
	 */
	private int pickPagesPerQuery(final File f) throws AgentWorkerException
	{
		long assumedBytesNeeded = f.getUsableSpace() / 2;
		long assumedPagesNeeded = assumedBytesNeeded / ASSUMED_PAGE_SIZE;

		if( assumedPagesNeeded > Integer.MAX_VALUE ) return PAGES_PER_QUERY;

		if( assumedPagesNeeded == 0 ) throw new AgentWorkerException(NOT_ENOUGH_USABLE_SPACE);

		if( assumedPagesNeeded > PAGES_PER_QUERY ) return PAGES_PER_QUERY;

		int ret = (int) assumedPagesNeeded;
		if( ret <= 0 ) ret = 1;

		return ret;
	}

	private void vacuumDevice(final String deviceUid) throws AgentWorkerException, InterruptedException
	{


		VacuumHandle h = null;
		Device d=null;
		FileSystemProperties fsProps =null;
		// The mount point is only used in status messages and stays empty when the device or its
		// last file system properties are absent.
		String mountpoint ="";
		d = this.dsmd.getDevice(deviceUid);
		if(d!=null){
			fsProps = d.getLastFileSystemProperties();
			if(fsProps!=null){
				mountpoint = fsProps.getPrimaryMountPoint();
			}
		}
		
		try
		{
			this.ctx.setRunningStatus(STARTING_VACUUM_FOR_DEVICE, deviceUid);
			h = this.dsmd.startVacuum(deviceUid);
			try
			{
				if( !h.getFile().exists() ) throw new AgentWorkerException(BLOCK_STORE_DOES_NOT_EXIST, h.getFile().toString());

				this.checkInterrupt();

				// Free page count taken once before any pass and used as the total in every
				// progress message.
				final long pagesToVacuum = h.getFreePageCount();
				long pagesVacuumed = 0;

				while( h.getFreePageCount() > 0 )
				{
					long pagesVacuumedBefore = pagesVacuumed;
					// Re-measured on every pass, since the usable space on the partition can
					// change between passes.
					final int maxPagesToReadAtATime = this.pickPagesPerQuery(h.getFile());
					h.startVacuum(maxPagesToReadAtATime);

					while( h.continueVacuum() )
					{
						checkInterrupt();
						pagesVacuumed++;
						this.vacuumStats.processedPage();
						ctx.setRunningStatus(VACUUMING_DEVICE_PAGE, mountpoint, deviceUid, pagesVacuumed, pagesToVacuum);
					}

					// Stop when a pass made no progress
					if( pagesVacuumed == pagesVacuumedBefore ) break;
				}

				this.ctx.setRunningStatus(FINISHED_VACUUMING_DEVICE, deviceUid);

				this.vacuumStats.setBytesAfterVacuum(dsmd.getSizeInBytes());
			}
			finally
			{
				if( h != null ) h.close();
			}
		}
		catch( MetaDataException e )
		{
			// Metadata failures are rethrown as AgentWorkerException naming the device, passing
			// the original exception along.
			throw new AgentWorkerException(e, FAILED_TO_VACUUM_DEVICE, deviceUid);
		}
	}
}
