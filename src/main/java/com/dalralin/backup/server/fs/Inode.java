package com.dalralin.backup.server.fs;

/**
 * The attributes of one object of a file system. The mode carries the Unix type bits
 * (mode &amp; 0xF000: 0x1000 fifo, 0x2000 character device, 0x4000 directory, 0x6000 block device,
 * 0x8000 file, 0xA000 symbolic link, 0xC000 socket). Times are seconds since the epoch.
 */
public abstract class Inode {
	public abstract long getSize();

	/**
	 * Mask with 0xF000 for the type; e.g. 040755 & 0xF000 = 0x4000, a directory.
	 */
	public abstract int getMode();

	public abstract long getUserId();

	public abstract long getGroupId();

	public abstract long getAccessTime();

	public abstract long getModifyTime();

	public abstract long getChangedTime();
}
