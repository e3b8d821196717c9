package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.io.BlockPointerInputStream;

/**
 * A regular file. Only a file system reader builds one, and none is written (see
 * RecoveryPoint2.openAsFileSystem).
 */
public abstract class File extends FsObject {
	/**
	 * The file's contents as a stream.
	 */
	public abstract BlockPointerInputStream getData();
}
