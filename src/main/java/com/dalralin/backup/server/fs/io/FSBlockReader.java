package com.dalralin.backup.server.fs.io;

import java.io.IOException;

/**
 * Reads the blocks of a device, for a file system reader.
 */
public interface FSBlockReader {
	/**
	 * Returns the data of one block of the device; the block size is the one set through
	 * setBlockSize.
	 */
	public byte[] getBlock(long blockNum) throws IOException;

	/**
	 * Counted in bytes, the same unit setBlockSize takes.
	 */
	public int getBlockSize();

	public void setBlockSize(int bytes);

	public void close();
}
