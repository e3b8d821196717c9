package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.blockstore.AbstractBlockStore;
import com.dalralin.backup.server.disksafe.blockstore.BlockStore2;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreKey;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Volume;

import java.io.File;

import mazz.i18n.annotation.I18NMessage;

/**
 * The use of a volume, summed over its disk safes: the bytes they take on disk, and the deltas
 * (changed blocks) held in their block stores, as bytes and as a count. All 0 until the first
 * update.
 */
public class VolumeCacheEntry implements CacheEntry<Volume> {
	@I18NMessage("Could not read the size of block store {0}")
	public static final String COULD_NOT_READ_BLOCK_STORE_SIZE = "Errors.Main.could-not-read-size-of-block-store";

	private final Volume volume;
	private volatile Long onDiskSize = 0L;
	private volatile Long totalDeltaSize = 0L;
	private volatile Long totalDeltaCount = 0L;

	public VolumeCacheEntry(Volume volume) {
		this.volume = volume;
	}

	/**
	 * A block store that cannot be read fails the update after the size on disk is taken; the
	 * delta figures are then left as they were.
	 */
	@Override
	public void update() throws CacheUpdateException {
		long size = 0;
		long deltaSize = 0;
		long deltaCount = 0;
		CacheUpdateException failure = null;
		// Reads every pointer and keeps those on this volume, so the cost grows with all disk
		// safes, not only this volume's.
		for (DiskSafePointer pointer : EntityManagerFacade.findAll(DiskSafePointer.class)) {
			if (!volume.equals(pointer.getVolume()))
				continue;
			File dir = pointer.getDiskSafeFile();
			// Taken before any store is opened, so a store that cannot be read does not stop
			// onDiskSize from updating.
			size += sizeOf(dir);
			File[] stores = dir.listFiles();
			// null when the disk safe path is not a readable directory. sizeOf has then already
			// added its File.length, which is 0 for a missing path.
			if (stores == null)
				continue;
			for (File store : stores) {
				String name = store.getName();
				// Only files directly in the disk safe dir with the block store suffix are read.
				// For example "abc.db" gives the device id "abc".
				if (!name.endsWith(BlockStoreRegistry.FILE_SUFFIX))
					continue;
				BlockStoreKey key = new BlockStoreKey(dir, name.substring(0, name.length() - BlockStoreRegistry.FILE_SUFFIX.length()));
				try {
					BlockStore2 bs = BlockStoreRegistry.getInstance().getBlockStore(key);
					try {
						AbstractBlockStore.StoreSize ss = bs.getHeaderStats();
						deltaSize += ss.getBlockBytesInStore();
						deltaCount += ss.getBlocksInStore();
					} finally {
						// Given back even when the stats cannot be read. Otherwise the registry
						// count stays up and the store is never closed.
						BlockStoreRegistry.getInstance().returnBlockStore(key, bs);
					}
				} catch (BlockStoreException e) {
					// Only the first failure is kept, and the remaining stores are still read.
					if (failure == null)
						failure = new CacheUpdateException(e, COULD_NOT_READ_BLOCK_STORE_SIZE, store.getPath());
				}
			}
		}
		// Set before the failure is thrown, so the size on disk updates even when the delta
		// figures do not.
		onDiskSize = size;
		if (failure != null)
			throw failure;
		totalDeltaSize = deltaSize;
		totalDeltaCount = deltaCount;
	}

	/**
	 * Sums the lengths of all files below f. A plain file, or a directory listFiles cannot read,
	 * counts as its own File.length.
	 */
	private static long sizeOf(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long size = 0;
		for (File child : children)
			size += sizeOf(child);
		return size;
	}

	public Number getOnDiskSize() {
		return onDiskSize;
	}

	public Number getTotalDeltaSize() {
		return totalDeltaSize;
	}

	public Number getTotalDeltaCount() {
		return totalDeltaCount;
	}
}
