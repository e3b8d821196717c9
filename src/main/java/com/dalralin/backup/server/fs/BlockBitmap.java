package com.dalralin.backup.server.fs;

/**
 * Which blocks of a device are in use.
 */
public interface BlockBitmap {
	/**
	 * Answers for one block, given by its number within the device.
	 */
	public boolean isAllocated(long block);
}
