package com.dalralin.backup.server.cache;

/**
 * Cache interface for all caches.
 * 
 * @param <T>
 */
public interface Cache<T> {
	/** Starts cache */
	public void start();

	/** Stops cache */
	public void shutdown();

	/**
	 * Returns cache entry, creating it if it doesn't exists
	 * 
	 * @param key
	 * @return cache entry
	 */
	public CacheEntry<T> getCacheEntry(T key);

	/**
	 * Returns cache entry, creating it if it doesn't exists
	 * 
	 * @param key of the entry
	 * @param update indicates if the entry is to be updated
	 * 
	 * @return cache entry
	 */
	public CacheEntry<T> getCacheEntry(T key, boolean update) throws CacheUpdateException;

	/**
	 * Updates all cache entries
	 */
	public void update();
}
