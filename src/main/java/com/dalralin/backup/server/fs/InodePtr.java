package com.dalralin.backup.server.fs;

import java.io.Serializable;

/**
 * Points at an inode of a file system: its inode number. Two pointers with the same number are
 * equal.
 */
public class InodePtr implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long inodeNumber;

	public InodePtr(long inodeNumber) {
		this.inodeNumber = inodeNumber;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof InodePtr && ((InodePtr) obj).inodeNumber == inodeNumber;
	}

	@Override
	public int hashCode() {
		// The same folding as Long.hashCode, so equal numbers hash alike; e.g. 5 hashes to 5.
		return (int) (inodeNumber ^ (inodeNumber >>> 32));
	}
}
