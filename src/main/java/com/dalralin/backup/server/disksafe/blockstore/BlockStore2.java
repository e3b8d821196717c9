package com.dalralin.backup.server.disksafe.blockstore;

import javax.crypto.Cipher;

/**
 * The block store of one device: its blocks, checksums and allocation extents, grouped by
 * recovery point.
 */
public interface BlockStore2 extends StoreSpaceStats {
	public int getBlockSize();

	public boolean isEncrypted();

	public String getEngineName();

	public IncrementalBlock readBlock(long recoveryPointId, long blockNum) throws BlockStoreException;

	public byte[] readBlockSum(long recoveryPointId, long blockNum) throws BlockStoreException;

	public void insertChangedBlock(long recoveryPointId, Block block) throws BlockStoreException;

	/**
	 * end is the inclusive last block, not a length; RecoveryPointImpl converts from a length.
	 */
	public void insertAllocatedExtent(long recoveryPointId, long start, long end) throws BlockStoreException;

	/**
	 * Starts a recovery point and leaves its transaction open; the returned writer commits or
	 * rolls it back.
	 */
	public RecoveryPointInfo newRecoveryPoint(long bytesRead, CompressionType compressionType) throws BlockStoreException;

	/**
	 * The returned reader holds the recovery point's read lock until it is closed.
	 */
	public RecoveryPoint2 openRecoveryPoint(long recoveryPointID, Cipher cipher) throws BlockStoreException;

	public boolean doesRecoveryPointExist(long recoveryPointID) throws BlockStoreException;

	/**
	 * newRecoveryPoint opens a transaction itself, which commitChanges or rollbackChanges then
	 * ends.
	 */
	public void beginTransaction() throws BlockStoreException;

	public void commitChanges() throws BlockStoreException;

	public void rollbackChanges() throws BlockStoreException;

	/**
	 * Stores from BlockStoreRegistry are closed by returnBlockStore. Closing one directly leaves
	 * the registry still handing it out.
	 */
	public void close() throws BlockStoreException;

	/**
	 * VolumeCacheEntry sums getBlockBytesInStore and getBlocksInStore from these stats.
	 */
	public AbstractBlockStore.StoreSize getHeaderStats() throws BlockStoreException;

	/**
	 * Closes the store and deletes its file; returns whether the file was deleted.
	 */
	public boolean destroy() throws BlockStoreException;

	public long getFreeListCount() throws BlockStoreException;

	public long getPageCount() throws BlockStoreException;

	public long getPageSize() throws BlockStoreException;

	/**
	 * Throws InterruptedException once signal is interrupted and the job reaches a checkInterrupt.
	 */
	public void deleteRecoveryPoint(long recoveryPointID, Cipher cipher, BlockStoreSignal signal, DeleteProgressListener listener)
			throws BlockStoreException, InterruptedException;

	public VacuumTask2 startVacuum(int pagesToVacuum) throws BlockStoreException;
}
