package com.dalralin.backup.server.fs;

/**
 * A character or block device node. Only a file system reader builds one, and none is written.
 */
public abstract class Device extends FsObject {
	/**
	 * With getMinor, the device number the node refers to.
	 */
	public abstract int getMajor();

	public abstract int getMinor();
}
