package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A stream of items; next returns null at the end.
 */
public interface ItemReader<T> {
	/**
	 * null marks the end, so a reader cannot hand out a null item.
	 */
	public T next() throws BlockStoreException;

	public void close();

	public boolean isFinished();
}
