package com.dalralin.backup.server.cache;

import java.io.File;
import java.util.ArrayList;

/**
 * Cache of the host volumes holding the paths asked for (the working directory and the disk
 * safes). A path is read by the update thread after it was first asked for. Keyed by File, so that
 * getCacheEntry(String) can declare CacheUpdateException.
 */
public class NativeDiskCache extends BaseCache<File> {
	/** Singleton instance */
	protected static final NativeDiskCache instance = new NativeDiskCache();

	private NativeDiskCache() {
	}

	public static NativeDiskCache getInstance() {
		return instance;
	}

	/**
	 * The entry of the path, made (not yet loaded) if the path is new.
	 */
	public NativeDiskCacheEntry getCacheEntry(String path) throws CacheUpdateException {
		// Keys are new File(path), and File compares path strings, so "disk" and "./disk" get
		// separate entries. The cast holds because getNewCacheEntry makes every entry here.
		return (NativeDiskCacheEntry) getCacheEntry(new File(path), false);
	}

	public void removeCacheEntry(String path) {
		// The path must be spelled as it was given to getCacheEntry, or nothing is removed.
		cacheMap.remove(new File(path));
	}

	/**
	 * Reads the volume of every path asked for so far.
	 */
	@Override
	public void update() {
		// A copy of the entries, so that paths removed meanwhile do no harm.
		for (CacheEntry<File> entry : new ArrayList<CacheEntry<File>>(cacheMap.values())) {
			// Entries are the monitors for their updates, as CacheEntry requires.
			synchronized (entry) {
				((NativeDiskCacheEntry) entry).update();
			}
		}
	}

	@Override
	protected CacheEntry<File> getNewCacheEntry(File path) {
		return new NativeDiskCacheEntry(path);
	}
}
