package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Takes the blocks and allocation extents of a backup into a recovery point of a block store.
 */
public interface RecoveryPoint {
	public void insertChangedBlock(Block block) throws BlockStoreException;

	/**
	 * @param start the first block of the extent
	 * @param length the number of blocks in the extent
	 */
	public void insertAllocatedExtent(long start, long length) throws BlockStoreException;
}
