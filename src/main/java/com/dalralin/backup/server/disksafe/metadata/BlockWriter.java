/*
 * Bundles what one recovery point needs while blocks are inserted: the recovery point, its
 * membership record, a block store borrowed under its key, the writer that inserts blocks, and a
 * database context. Callers get the writer from getRecoveryPointWriter, insert blocks through it,
 * and then call close once to finish insertion and give the store back to the registry.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreKey;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.disksafe.blockstore.BlockStore2;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

public class BlockWriter {
  private RecoveryPoint recoveryPoint;
  private BlockStoreKey bsID;
  private BlockStore2 blockStore;
  private RecoveryPointWriter recoveryPointWriter;
  private RecoveryPointMembership rpm;
  private DBContext dbContext;

  public BlockWriter(RecoveryPoint recoveryPoint, BlockStoreKey bsID, BlockStore2 blockStore,
      RecoveryPointWriter recoveryPointWriter, RecoveryPointMembership rpm, DBContext dbContext) {
    this.recoveryPoint = recoveryPoint;
    this.bsID = bsID;
    this.blockStore = blockStore;
    this.recoveryPointWriter = recoveryPointWriter;
    this.rpm = rpm;
    this.dbContext = dbContext;
  }

  public RecoveryPointWriter getRecoveryPointWriter() {
    return recoveryPointWriter;
  }

  /**
   * The finally block returns the block store even when finishing the writer throws, so a failed
   * run does not keep the store checked out. The success flag is passed straight to the writer.
   */
  public void close(boolean success) throws BlockStoreException {
    try {
      recoveryPointWriter.finishedInsertingBlocks(success);
    } finally {
      BlockStoreRegistry.getInstance().returnBlockStore(bsID, blockStore);
    }
  }
}
