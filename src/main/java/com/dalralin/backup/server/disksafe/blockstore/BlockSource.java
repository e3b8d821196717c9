package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A source of blocks.
 *
 */
public interface BlockSource 
{

	/**
	 * Returns the next block in the stream, or null if
	 * the stream is at its end.
	 * @return the next block or null.
	 * @throws BlockStoreException
	 */
	public Block nextBlock() throws BlockStoreException;
	
}
