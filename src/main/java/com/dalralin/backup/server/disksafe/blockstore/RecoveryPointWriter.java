package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A recovery point being written. finishedInsertingBlocks ends the store's transaction.
 */
public interface RecoveryPointWriter extends RecoveryPoint {
	/**
	 * Commits the recovery point when success is true, else rolls it back.
	 */
	public void finishedInsertingBlocks(boolean success) throws BlockStoreException;
}
