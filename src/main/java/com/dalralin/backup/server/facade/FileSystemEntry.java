package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.fs.Inode;

/**
 * One named entry of a directory in a recovery point, with its inode.
 */
public class FileSystemEntry {
	private final String name;
	private final Inode inode;

	/**
	 * Pairs the name the directory lists with its inode; neither is checked.
	 */
	public FileSystemEntry(String name, Inode inode) {
		this.name = name;
		this.inode = inode;
	}

	public String getName() {
		return name;
	}

	public Inode getInode() {
		return inode;
	}
}
