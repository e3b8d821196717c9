package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Space figures of a block store file.
 */
public interface StoreSpaceStats {
	/**
	 * Bytes held by free pages in the store file.
	 */
	public long getFreeListBytes() throws BlockStoreException;

	/**
	 * Bytes held by all pages of the store file.
	 */
	public long getPageCountBytes() throws BlockStoreException;
}
