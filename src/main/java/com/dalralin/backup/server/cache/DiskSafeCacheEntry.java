package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.entity.DiskSafePointer;

/**
 * Cache entry of a disk safe pointer. Nothing reads these entries, so an update does nothing.
 */
public class DiskSafeCacheEntry implements CacheEntry<DiskSafePointer> {
	private final DiskSafePointer pointer;

	public DiskSafeCacheEntry(DiskSafePointer pointer) {
		this.pointer = pointer;
	}

	/**
	 * Declares no exception, so calls through this class need no catch.
	 */
	@Override
	public void update() {
	}
}
