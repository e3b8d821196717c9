package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

/**
 * Keeps one shared store per device file (BlockStoreKey) while it is in use, counting the
 * references handed out. The store is closed when its last reference comes back. A device's store
 * is the file "uniqueID.db" directly in the disk safe directory.
 */
public class BlockStoreRegistry implements BlockStorePool {
	@I18NMessage("Block store {0} does not exist")
	public static final String BLOCK_STORE_DOES_NOT_EXIST = "Errors.Blockstore.block-store-does-not-exist";

	@I18NMessage("Block store {0} was returned more often than it was taken")
	public static final String BLOCK_STORE_NOT_TAKEN = "Errors.Blockstore.block-store-returned-more-often-than-taken";

	/** Page size of new stores; VacuumWorker.ASSUMED_PAGE_SIZE assumes it. */
	public static final int DEFAULT_PAGE_SIZE = 0x8000;

	public static final String FILE_SUFFIX = ".db";

	private static final BlockStoreRegistry instance = new BlockStoreRegistry();

	/**
	 * Both maps change together under the instance lock, so a key is either in both or in neither.
	 * HashMap is not thread safe, which is why every method is synchronized.
	 */
	private final Map<BlockStoreKey, BlockStore2> stores = new HashMap<BlockStoreKey, BlockStore2>();
	private final Map<BlockStoreKey, Integer> counts = new HashMap<BlockStoreKey, Integer>();
	private final BlockBitmapFactory bitmapFactory = new AllocationBitmapFactory();

	private BlockStoreRegistry() {
	}

	public static BlockStoreRegistry getInstance() {
		return instance;
	}

	public static File getFileForBlockStore(BlockStoreKey key) {
		return new File(key.getDirPath(), key.getDeviceUID() + FILE_SUFFIX);
	}

	/**
	 * Opens the store on first use. A missing file is refused, because connecting would create an
	 * empty one.
	 */
	@Override
	public synchronized BlockStore2 getBlockStore(BlockStoreKey key) throws BlockStoreException {
		BlockStore2 bs = stores.get(key);
		if (bs == null) {
			final File file = getFileForBlockStore(key);
			if (!file.exists())
				throw new BlockStoreException(BLOCK_STORE_DOES_NOT_EXIST, file.toString());
			// The file is opened while the registry lock is held, so a slow open holds up every
			// other caller.
			bs = NativeBlockStores.openR1DBNativeBlockStore(file, bitmapFactory);
			stores.put(key, bs);
		}
		take(key);
		return bs;
	}

	/**
	 * A failed create deletes the file it left, so a later backup creates the store again.
	 */
	@Override
	public synchronized BlockStore2 createBlockStoreWithDefaults(BlockStoreKey key, EncryptionType encryptionType,
			Integer fileSystemBlockSize) throws BlockStoreException {
		final File file = getFileForBlockStore(key);
		final BlockStore2 bs;
		try {
			bs = NativeBlockStores.createR1DBNativeBlockStore(file, DEFAULT_PAGE_SIZE,
					SqliteBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, key.getDeviceUID(), fileSystemBlockSize,
					encryptionType, bitmapFactory);
		} catch (BlockStoreException e) {
			// The result of delete is not checked, so a file that cannot be deleted stays.
			file.delete();
			throw e;
		}
		stores.put(key, bs);
		take(key);
		return bs;
	}

	@Override
	public synchronized void returnBlockStore(BlockStoreKey key, BlockStore2 blockStore) throws BlockStoreException {
		final Integer count = counts.get(key);
		// A store that is not the one currently held for the key is refused, so a stale reference
		// cannot lower the count of a store opened again.
		if (count == null || stores.get(key) != blockStore)
			throw new BlockStoreException(BLOCK_STORE_NOT_TAKEN, key.toString());
		// For example, a count of 3 becomes 2. The last return removes both map entries and closes
		// the store.
		if (count > 1) {
			counts.put(key, count - 1);
		} else {
			counts.remove(key);
			stores.remove(key);
			// Closed after the maps are cleared. If close throws, the key is already gone, and the
			// next getBlockStore opens the file again.
			blockStore.close();
		}
	}

	/**
	 * Callers hold the instance lock.
	 */
	private void take(BlockStoreKey key) {
		final Integer count = counts.get(key);
		counts.put(key, count == null ? 1 : count + 1);
	}
}
