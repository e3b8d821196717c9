/*
 * Caches one entry per disk safe pointer and refreshes all of them on each update pass run by the
 * cache's update thread. update loads the pointer list from EntityManagerFacade.findAll and adds
 * an entry for any pointer not yet in the map. It then lets BaseCache update each entry under that
 * entry's lock. A failed update is logged with the pointer's description, and the loop goes on.
 * Entries asked for through getCacheEntry before any pass are built by getNewCacheEntry.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Cache implementation for disk safe entries
 */
public class DiskSafeCache extends BaseCache<DiskSafePointer> {
	protected static final Logger logger = LoggerFactory.getLogger( DiskSafeCache.class);
	
	/** Singleton instance */
	protected static final DiskSafeCache instance = new DiskSafeCache();

	/** A failure occurs updating the cached disk safe pointer  */
	@I18NMessage( "Failed to update cache for disk safe ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_DISK_SAFE = "Errors.Main.failed-to-update-cache-for-disk-safe";

	/**
	 * Constructor
	 */
	private DiskSafeCache() {
	}

	/**
	 * Returns singleton instance
	 * @return this instance of cache
	 */
	public static DiskSafeCache getInstance() {
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalralin.backup.server.cache.Cache#update()
	 */
	@Override
	public void update() {

		List<DiskSafePointer> list = EntityManagerFacade.findAll(DiskSafePointer.class);

		for (DiskSafePointer pointer : list) {

			// Entries are only added here, never removed, so a pointer that findAll stops
			// returning keeps its entry in the map.
			if ( !this.cacheMap.containsKey(pointer)) {
				this.cacheMap.put( pointer, new DiskSafeCacheEntry(pointer));
			}

			try {
				updateCacheEntry( pointer);
			} catch (CacheUpdateException e) {
				logger.error( e, FAILED_TO_UPDATE_CACHE_FOR_DISK_SAFE, pointer.getDescription() );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalralin.backup.server.cache.BaseCache#getNewCacheEntry(java.lang.Object)
	 */
	@Override
	protected CacheEntry<DiskSafePointer> getNewCacheEntry( DiskSafePointer pointer) {
		return new DiskSafeCacheEntry(pointer);
	}
}
