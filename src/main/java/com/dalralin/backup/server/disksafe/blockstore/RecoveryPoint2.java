package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

/**
 * Reads the blocks and checksums of one recovery point of a block store.
 */
public interface RecoveryPoint2 extends RecoveryPointReader {
	public long getRecoveryPointID();

	/**
	 * Number of blocks of the device when the recovery point was taken.
	 */
	public long getTotalBlockCount();

	/**
	 * Multiplied by getTotalBlockCount this gives the device size. For example, 1000 blocks of
	 * 4096 bytes make 4096000 bytes.
	 */
	public int getBlockSize();

	/**
	 * @return the block as stored (compressed, perhaps encrypted), or null if the recovery point
	 *         holds no data for it.
	 */
	public Block readBlock(long blockNum) throws BlockStoreException;

	/**
	 * @return the block's checksum, or null if there is none.
	 */
	public byte[] readCheckSum(long blockNum) throws BlockStoreException;

	public FileSystem openAsFileSystem() throws IOException, FsException;
}
