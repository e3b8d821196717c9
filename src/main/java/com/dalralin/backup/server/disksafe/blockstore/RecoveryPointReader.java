package com.dalralin.backup.server.disksafe.blockstore;

/**
 * An open recovery point of a block store, held for reading until closed.
 */
public interface RecoveryPointReader {
	/**
	 * Ends the hold this reader keeps on its recovery point.
	 */
	public void close();
}
