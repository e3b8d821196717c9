package com.dalralin.backup.server.disksafe.blockstore;

/**
 * What BlockStore.newRecoveryPoint returns.
 */
public interface RecoveryPointInfo extends BlockStoreRecoveryPoint {
}
