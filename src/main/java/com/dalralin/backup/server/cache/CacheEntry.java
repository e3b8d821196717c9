package com.dalralin.backup.server.cache;

/**
 * One entry of a cache. Entries are used as monitors while they are updated.
 *
 * @param <T> the type of the key
 */
public interface CacheEntry<T> {
	/**
	 * Refreshes the entry's figures.
	 */
	public void update() throws CacheUpdateException;
}
