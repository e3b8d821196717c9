package com.dalralin.backup.server.fs;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * A file system as stored in a recovery point.
 */
public interface FileSystem {
	/**
	 * @return the object at the path (names below the root), or null if there is none.
	 */
	public InodePtr getInodeByPathTokens(List<String> pathTokens) throws IOException, FsException;

	/**
	 * Attributes of the pointed-at object; the pointer comes from a path lookup or a directory's
	 * entries.
	 */
	public Inode getInode(InodePtr inodePtr) throws IOException, FsException;

	/**
	 * @return the Directory, File, SymLink or Device that the inode's type bits name.
	 */
	public FsObject getObjectUsingCache(InodePtr inodePtr, Inode inode) throws IOException, FsException;

	/**
	 * Names left out of the root directory's listing.
	 */
	public void setEntriesToCleanFromRoot(Set<String> entries);

	/**
	 * Ends use of the file system; no call should follow.
	 */
	public void close();
}
