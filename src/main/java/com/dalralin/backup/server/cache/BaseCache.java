package com.dalralin.backup.server.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base cache implementation
 * 
 * @param <T> the type to be cached
 */
public abstract class BaseCache<T> implements Cache<T> {
	
	/** Cache entry map */
	protected Map<T,CacheEntry<T>> cacheMap = Collections.synchronizedMap(new HashMap<T,CacheEntry<T>>());
	protected CacheUpdateThread updaterThread;

	/**
	 * Retrieves the cached entry associated with passed object,
	 * create it if it doesn't exists
	 * 
	 * This get method will suppress CacheExceptions
	 * 
	 * @param key
	 * @return the cache entry, or null if the update failed
	 */
	public CacheEntry<T> getCacheEntry(T key) {
		// Returns null when the update fails, which cannot happen here because update is false;
		// the entry is then always present.
		CacheEntry<T> entry = null;
		try{
			entry = getCacheEntry(key, false);
		}catch(CacheUpdateException e){ }
		return entry;
	}

	/**
	 * Retrieves the cached entry associated with passed object,
	 * create it if it doesn't exists
	 * 
	 * @param key
	 * @param update whether to update the entry before returning it
	 * @return the cache entry
	 */
	public CacheEntry<T> getCacheEntry(T key, boolean update) throws CacheUpdateException {
		// The check and the put are two separate calls on the synchronized map, so two threads may
		// both create an entry for a new key, and the last put wins.
		if ( !cacheMap.containsKey(key)) {
			cacheMap.put(key, getNewCacheEntry(key));
		}
		if (update) {
			updateCacheEntry(key);
		}
		return cacheMap.get(key);
	}

	/**
	 * Updates an existing cache entry
	 * 
	 * @param key of the entry to update
	 */
	protected void updateCacheEntry(T key) throws CacheUpdateException {
		// Locks on the entry itself, so updates to one key are serialized while updates to
		// different keys run in parallel.
		synchronized (cacheMap.get(key)) {
			// Cache entry update only happen here
			cacheMap.get(key).update();
		}
	}

	/**
	 * Stops Cache
	 */
	public void shutdown() {
		// Only raises the flag; the thread stops after its current update or sleep, and shutdown
		// returns without waiting for it.
		updaterThread.setShutdown(true);
	}

	/**
	 * Starts Cache
	 */
	public void start() {
		// Every start builds a new thread; a thread from an earlier start is not stopped here.
		updaterThread = new CacheUpdateThread( this);
		updaterThread.start();

	}
	
	/**
	 * Update logic for all cache entries
	 */
	public abstract void update();

	/**
	 * Returns new cache entry
	 */
	protected abstract CacheEntry<T> getNewCacheEntry(T key);

}
