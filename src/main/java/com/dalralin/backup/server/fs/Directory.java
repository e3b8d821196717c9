package com.dalralin.backup.server.fs;

import java.util.Map;

/**
 * A directory: its entries by name. The map is the caller's to change.
 */
public class Directory extends FsObject {
	private final Map<String, InodePtr> inodePtrMap;

	/**
	 * Keeps the given map itself, not a copy; later changes to it show here.
	 */
	public Directory(Map<String, InodePtr> inodePtrMap) {
		this.inodePtrMap = inodePtrMap;
	}

	public Map<String, InodePtr> getInodePtrMap() {
		return inodePtrMap;
	}
}
