package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;

import java.util.Date;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

/**
 * One recovery point of a BlockStore, as a writer (from newRecoveryPoint) or as a reader (from
 * openRecoveryPoint). A reader holds the recovery point's read lock until close. It is also a
 * ChecksumReader, so the backup can read the checksums of the previous recovery point.
 */
class RecoveryPointImpl extends ChecksumReader implements RecoveryPointInfo, RecoveryPoint2 {
	@I18NMessage("The file system of recovery point {0} cannot be read: this file system type is not supported")
	public static final String FILE_SYSTEM_NOT_SUPPORTED = "Errors.Blockstore.file-system-type-not-supported";

	final BlockStore store;
	final long id;
	final long length;
	final Cipher cipher;
	private final boolean holdsReadLock;
	private boolean closed = false;

	/**
	 * A writer, holding no lock.
	 */
	RecoveryPointImpl(BlockStore store, long id, long length, CompressionType compressionType, Date date) {
		// compressionType and date are not kept. A writer has no cipher and no lock to release.
		this(store, null, id, length, false);
	}

	/**
	 * A reader; the caller has taken the recovery point's read lock for it.
	 */
	RecoveryPointImpl(BlockStore store, Cipher cipher, long id, long length, CompressionType compressionType, Date date) {
		this(store, cipher, id, length, true);
	}

	private RecoveryPointImpl(BlockStore store, Cipher cipher, long id, long length, boolean holdsReadLock) {
		// Java cannot pass this to super, so null goes up and recoveryPoint is set to this on the
		// next line. ChecksumIterator reads that field.
		super(null);
		this.recoveryPoint = this;
		this.store = store;
		this.cipher = cipher;
		this.id = id;
		this.length = length;
		this.holdsReadLock = holdsReadLock;
	}

	@Override
	public long getRecoveryPointID() {
		return id;
	}

	@Override
	public long getTotalBlockCount() {
		return length;
	}

	@Override
	public int getBlockSize() {
		return store.getBlockSize();
	}

	@Override
	public Block readBlock(long blockNum) throws BlockStoreException {
		return store.readBlock(id, blockNum);
	}

	@Override
	public byte[] readCheckSum(long blockNum) throws BlockStoreException {
		return store.readBlockSum(id, blockNum);
	}

	/**
	 * No file system reader is written (ext2/3/4, NTFS, ReiserFS), so every file system is refused.
	 */
	@Override
	public FileSystem openAsFileSystem() throws FsException {
		throw new FsException(FILE_SYSTEM_NOT_SUPPORTED, id);
	}

	@Override
	public void insertChangedBlock(Block block) throws BlockStoreException {
		store.insertChangedBlock(id, block);
	}

	/**
	 * The store takes the extent's last block, not its length.
	 */
	@Override
	public void insertAllocatedExtent(long start, long length) throws BlockStoreException {
		// For example, start 10 and length 5 store last block 14; a length of 0 stores start - 1.
		store.insertAllocatedExtent(id, start, start + length - 1);
	}

	@Override
	public void finishedInsertingBlocks(boolean success) throws BlockStoreException {
		// Ends the transaction that newRecoveryPoint left open.
		if (success) {
			store.commitChanges();
		} else {
			store.rollbackChanges();
		}
	}

	/**
	 * Releases a reader's read lock; later calls do nothing.
	 */
	@Override
	public synchronized void close() {
		// The method is synchronized and closed is set first, so threads closing at once release
		// the lock only once.
		if (closed)
			return;
		closed = true;
		// Writers took no lock, so they release none.
		if (holdsReadLock)
			store.finishedReadingRP(id);
	}
}
