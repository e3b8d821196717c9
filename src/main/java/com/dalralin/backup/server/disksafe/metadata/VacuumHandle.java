/*
 * Wraps one block store borrowed from a pool for the length of a vacuum run. The constructor
 * checks the store out, and getFreePageCount reports the size of its free list. startVacuum starts
 * a task over a given number of pages, continueVacuum advances that task, and close returns the
 * store to the pool. continueVacuum needs startVacuum to have run first, since only startVacuum
 * sets the task. Every block store failure is rethrown as a MetaDataException whose message key
 * names the step that failed.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreKey;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.disksafe.blockstore.BlockStore2;
import com.dalralin.backup.server.disksafe.blockstore.BlockStorePool;
import com.dalralin.backup.server.disksafe.blockstore.VacuumTask2;

import java.io.File;

import mazz.i18n.annotation.I18NMessage;

public class VacuumHandle {

  @I18NMessage("Failed to retrieve block store.")
  public static final String FAILED_TO_RETRIEVE_BLOCK_STORE = "Errors.Metadata.Failed-to-retrieve-block-store";

  @I18NMessage("Failed to start vacuum process.")
  public static final String FAILED_TO_START_VACUUM = "Errors.Metadata.Failed-to-start-vacuum-process";

  @I18NMessage("Failed to get free page count.")
  public static final String FAILED_TO_GET_FREE_PAGE_COUNT = "Errors.Metadata.Failed-to-get-free-page-count";

  @I18NMessage("Failed to continue vacuum process.")
  public static final String FAILED_TO_CONTINUE_VACUUM = "Errors.Metadata.Failed-to-continue-vacuum-process";

  BlockStorePool blockStoreManager;
  BlockStoreKey bsId;
  BlockStore2 blockStore;

  VacuumTask2 vacuumCleaner;

  public VacuumHandle(BlockStorePool blockStoreManager, BlockStoreKey bsId) throws MetaDataException {
    this.blockStoreManager = blockStoreManager;
    this.bsId = bsId;
    try {
      // The store stays checked out from here until close returns it.
      blockStore = blockStoreManager.getBlockStore(bsId);
    } catch (BlockStoreException e) {
      throw new MetaDataException(e, FAILED_TO_RETRIEVE_BLOCK_STORE);
    }
  }

  public long getFreePageCount() throws MetaDataException {
    try {
      return blockStore.getFreeListCount();
    } catch (BlockStoreException e) {
      throw new MetaDataException(e, FAILED_TO_GET_FREE_PAGE_COUNT);
    }

  }

  public File getFile() {
    // Looks up the file through the registry's static mapping from the key, without using the
    // borrowed store.
    return BlockStoreRegistry.getFileForBlockStore(bsId);
  }

  public void startVacuum(int pagesToVacuum) throws MetaDataException {
    try {
      // Replaces any earlier task, so later continueVacuum calls advance the most recently started
      // one.
      vacuumCleaner = blockStore.startVacuum(pagesToVacuum);
    } catch (BlockStoreException e) {
      throw new MetaDataException(e, FAILED_TO_START_VACUUM);
    }
  }

  public boolean continueVacuum() throws MetaDataException {
    try {
      // Returns the task's result unchanged and needs a task already set by startVacuum.
      return vacuumCleaner.continueVacuum();
    } catch (BlockStoreException e) {
      throw new MetaDataException(e, FAILED_TO_CONTINUE_VACUUM);
    }
  }

  public void close() throws MetaDataException {
    try {
      // Gives the store back under the same key it was borrowed with. A failure uses a message key
      // written inline instead of one of the declared constants.
      blockStoreManager.returnBlockStore(bsId, blockStore);
    } catch (BlockStoreException e) {
      throw new MetaDataException(e, "Errors.Metadata.could-not-return-block-store");
    }
  }
}
