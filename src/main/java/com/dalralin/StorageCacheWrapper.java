/*
 * Starts and stops the storage caches as one service behind the Wrapper interface. The caches are
 * registered once, in a static block, into an insertion-ordered set. start walks that set in
 * order, and shutdown walks a reversed copy, so caches stop in the opposite order to how they
 * started. Each cache's own start and shutdown do the work; this class only keeps the started
 * flag.
 */
package com.dalralin;

import com.dalralin.backup.server.cache.Cache;
import com.dalralin.backup.server.cache.DiskSafeCache;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * The service wrapper starts and stops the storage caches
 *
 * @see Wrapper
 */
public class StorageCacheWrapper implements Wrapper {

	/** singleton instance */
	private static final StorageCacheWrapper instance = new StorageCacheWrapper();

	/** Global cache list */
	private static final LinkedHashSet<Cache<?>> CACHES = new LinkedHashSet<Cache<?>>();

	private static final String NAME = "Storage Cache Service";

	private boolean started = false;

	static{
		// Insertion order here fixes the start order: disk safe, then volume, then native disk.
		CACHES.add(DiskSafeCache.getInstance());
		CACHES.add(VolumeCache.getInstance());
		CACHES.add(NativeDiskCache.getInstance());
	}

	/**
	 * Singleton constructor
	 */
	private StorageCacheWrapper() { }

	/**
	 *
	 * @return singleton instance
	 */
	public static StorageCacheWrapper getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalralin.Wrapper#getName()
	 */
	public String getName() {
		return NAME;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalralin.Wrapper#isStarted()
	 */
	public Boolean isStarted() {
		return started;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalralin.Wrapper#shutdown()
	 */
	public void shutdown() throws ShutdownException {
		// The set is copied into a list because a LinkedHashSet cannot be iterated backwards.
		ArrayList<Cache<?>> list = new ArrayList<Cache<?>>(CACHES);
		Collections.reverse(list);
		for(Cache<?> cache : list) {
			cache.shutdown();
		}
		started = false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dalralin.Wrapper#start()
	 */
	public void start() throws StartupException {
		for (Cache<?> cache : CACHES) {
			cache.start();
		}
		started = true;
	}
}
