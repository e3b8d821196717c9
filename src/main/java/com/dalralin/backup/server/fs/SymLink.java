package com.dalralin.backup.server.fs;

/**
 * A symbolic link. Only a file system reader builds one, and none is written.
 */
public abstract class SymLink extends FsObject {
	/**
	 * The link's target text.
	 */
	public abstract String getLink();
}
