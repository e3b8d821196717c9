package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mazz.i18n.annotation.I18NMessage;

public abstract class AbstractBlockStore implements BlockStore2, StoreSpaceStats
{
	
	@I18NMessage(
		"Error reading block bitmap in recovery point {0}"
	)
	public static final String ERROR_BITMAP_READ_KEY = "Errors.Blockstore.error-reading-block-bitmap-in-recovery-point";
	
	
	String storeName;    
	int blockSize;    
	EncryptionType encryption;    
	BlockBitmapFactory bitmapFactory;
	
	protected Map<Long, ReadWriteLock> recoveryPointLocks;

	/**
	 * Contains statistics about the amount of recovery blocks stored 
	 * within the block store.
	 *
	 */
	public class StoreSize 
	{
		private long blocksInStore;
		private long blockBytesInStore;
		
		protected StoreSize(long blocksInStore, long blockBytesInStore) {
			// Fields are zeroed and then overwritten, so the stored values are just the arguments.
			this.blocksInStore = 0;
			this.blockBytesInStore = 0;
			this.blocksInStore = blocksInStore;
			this.blockBytesInStore = blockBytesInStore;
		}
						
		/**
		 * Gets the number of user data blocks stored in the block store.
		 * @return number of user data blocks stored.
		 */
		public long getBlocksInStore() {
			return blocksInStore;
		}

		/**
		 * Gets the accumulated number of bytes consumed by the user
		 * data blocks stored in the block store.
		 * @return accumulated bytes of user data blocks
		 */
		public long getBlockBytesInStore() {
			return blockBytesInStore;
		}
	}

	
	AbstractBlockStore(BlockBitmapFactory bitmapFactory) {
		this.bitmapFactory = bitmapFactory;
		recoveryPointLocks = new HashMap<Long, ReadWriteLock>();
	}
    
	/**
	 * Creates a new native block store.
	 */
	public static BlockStore2 create(File location, int pageSize, SqliteBlockStore.VacuumMode mode, 
			String deviceUID, int fileSystemBlockSize, EncryptionType encryptType, 
			BlockBitmapFactory bitmapFactory) throws BlockStoreException 
	{
		return NativeBlockStores.createR1DBNativeBlockStore(location, pageSize, mode, 
				deviceUID, fileSystemBlockSize, encryptType, bitmapFactory);
	}
	
	/**
	 * Opens an existing native block store.
	 */
	public static BlockStore2 open(File location, BlockBitmapFactory bitmapFactory) throws BlockStoreException {
		return NativeBlockStores.openR1DBNativeBlockStore(location, bitmapFactory);
	}

	/**
	 * Returns the physical block size of the file system on which
	 * the store is located.
	 */
	@Override
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Gets a sorted cursor of allocated and deallocated extents in the 
	 * filesystem recorded by the recovery point.
	 * 
	 * @param recoveryPoint
	 * @return A sorted cursor of allocated and deallocated extents in the recovery point.
	 * @throws BlockStoreException
	 */
	protected abstract AllocationExtentCursor readAllocationExtents(
			long recoveryPoint) throws BlockStoreException;

	/**
	 * Reads all the blocks sums in the recovery point in the order
	 * that the blocks were stored.
	 * 
	 * @param recoveryPointID
	 * @throws BlockStoreException
	 */
	protected abstract ResultSet readAllBlockSums(long recoveryPointID
			) throws BlockStoreException;
	
	protected void setBlockBitmapFactory(BlockBitmapFactory bitmapFactory) {
		this.bitmapFactory = bitmapFactory;
	}
	
	protected BlockBitmap getBlockBitmap(RecoveryPoint2 recoveryPoint) throws BlockStoreException {
		try {
			return bitmapFactory.readBlockBitmap(recoveryPoint);
		} catch (IOException e) {
			// IOException and FsException are both wrapped with the recovery point ID so callers
			// need to handle only BlockStoreException.
			throw new BlockStoreException(e, ERROR_BITMAP_READ_KEY, recoveryPoint.getRecoveryPointID());
		} catch (FsException e) {
			throw new BlockStoreException(e, ERROR_BITMAP_READ_KEY, recoveryPoint.getRecoveryPointID());
		}
	}
	
	/**
	 * Synchronized so two threads asking for the same new ID get one shared lock. Locks are fair
	 * and are never removed from the map, so the map grows with each recovery point ID seen.
	 */
	protected synchronized ReadWriteLock getRecoveryPointRWLock(long recoveryPointID) {
		ReadWriteLock rwl = this.recoveryPointLocks.get(recoveryPointID);
		if (rwl == null) {
			rwl = new ReentrantReadWriteLock(true);
			this.recoveryPointLocks.put(recoveryPointID, rwl);
		}
		return rwl;
	}
	
	/**
	 * Releases a read lock taken earlier by the caller on the same recovery point; calling it
	 * without holding that lock makes unlock throw.
	 */
	protected void finishedReadingRP(long recoveryPointID) {
		getRecoveryPointRWLock(recoveryPointID).readLock().unlock();
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.disksafe.blockstore.BlockStore2#isEncrypted()
	 */
	@Override
	public boolean isEncrypted() {
		// A null encryption type counts as encrypted here, because only NONE gives false.
		return this.encryption != EncryptionType.NONE;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.disksafe.blockstore.StoreSpaceStats#getFreeListBytes()
	 */
	@Override
	public long getFreeListBytes() throws BlockStoreException {
		// Free bytes are the free page count times the page size; for example 10 free pages of
		// 4096 bytes give 40960.
		return getFreeListCount() * getPageSize();
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.disksafe.blockstore.StoreSpaceStats#getPageCountBytes()
	 */
	@Override
	public long getPageCountBytes() throws BlockStoreException {
		// The product is computed in the types that the two getters return, so a large store
		// depends on those types being wide enough.
		return getPageCount() * getPageSize();
	}
	
	
}
