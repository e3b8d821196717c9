package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A new recovery point of a block store, with the id the store gave it.
 */
public interface BlockStoreRecoveryPoint extends RecoveryPointWriter {
	/**
	 * The id that openRecoveryPoint and deleteRecoveryPoint take for this recovery point.
	 */
	public long getRecoveryPointID();
}
