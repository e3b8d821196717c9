/*
 * Process-wide registry, reached through getInstance, that hands out per-path locks and counts how
 * many callers have each disk safe's metadata open. createDiskSafe and openDiskSafe increase a
 * per-path reference count and return the metadata. returnDiskSafe closes the handle and decreases
 * the count, and closeDiskSafe and destroyDiskSafe refuse to run while the count is above zero.
 * Each lock is created on first request and stored under its path, or under its path plus recovery
 * point number, so later requests for the same key get the same lock object. The counting methods
 * share the manager's own monitor, and each lock map is guarded by synchronizing on the map
 * itself.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DiskSafeManager implements IDiskSafeLockHolder {
  private static final Logger logger = LoggerFactory.getLogger(DiskSafeManager.class);
  @I18NMessage("Cannot delete disk safe because it is currently in use.")
  public static final String CANT_DELETE_WHILE_IN_USE = "Errors.Metadata.cannot-delete-disk-safe-because-it-is-currently-in-use";

  @I18NMessage("Cannot close disk safe because it is currently in use.")
  public static final String CANT_CLOSE_WHILE_IN_USE = "Errors.Metadata.cannot-close-disk-safe-because-it-is-currently-in-use";

  @I18NMessage("Unable to delete {0}")
  public static final String UNABLE_TO_DELETE = "Errors.Metadata.unable-to-delete";

  @I18NMessage("Could not acquire write lock")
  public static final String COULD_NOT_ACQUIRE_WRITE_LOCK = "Errors.Metadata.could-not-acquire-write-lock";

  @I18NMessage("Disk Safe at path {0} had {1} in process recovery points")
  public static final String FOUND_IN_PROCESS_RECOVERY_POINTS = "Messages.Main.found-in-process-recovery-points";

  @I18NMessage("Deleting disk and path {0} does not exist")
  public static final String DELETE_DISK_SAFE_PATH_DOES_NOT_EXIST = "Messages.Main.delete-disk-safe-path-does-not-exist";

  private static DiskSafeManager singleton = null;

  /**
   * Creates the singleton under the class lock on first call. The constructor is public, so an
   * instance built with new has its own separate maps and counts.
   */
  public static synchronized DiskSafeManager getInstance() {
    if (singleton == null) singleton = new DiskSafeManager();
    return singleton;
  }

  /**
   * Number of outstanding opens for each disk safe path. A path with no entry reads as zero.
   */
  private HashMap<File, Integer> diskSafeCounts;

  /**
   * One read-write lock per pair of disk safe path and recovery point number. No method here
   * removes entries, so a lock lives as long as the manager.
   */
  private Map<RecoveryPointKey, ReadWriteLock> recoveryPointLocks;

  private Map<File, Lock> diskSafeWriteLocks;

  private Map<File, ReadWriteLock> diskSafeBigReadWriteLocks;

  public DiskSafeManager() {
    diskSafeCounts = new HashMap<File, Integer>();
    recoveryPointLocks = new HashMap<RecoveryPointKey, ReadWriteLock>();
    diskSafeWriteLocks = new HashMap<File, Lock>();
    diskSafeBigReadWriteLocks = new HashMap<File, ReadWriteLock>();
  }

  @Override
  public ReadWriteLock getRPLock(File diskSafe, long recoveryPoint) {
    RecoveryPointKey thisKey = new RecoveryPointKey(diskSafe, recoveryPoint);
    ReadWriteLock lock;
    synchronized (recoveryPointLocks) {
      lock = recoveryPointLocks.get(thisKey);
      if (lock == null) {
        lock = new ReentrantReadWriteLock();
        recoveryPointLocks.put(thisKey, lock);
      }
    }
    return lock;
  }

  @Override
  public Lock getDiskSafeOneWriterLock(File diskSafePath) {
    synchronized (diskSafeWriteLocks) {
      Lock l = diskSafeWriteLocks.get(diskSafePath);
      if (l == null) {
        l = new ReentrantLock();
        diskSafeWriteLocks.put(diskSafePath, l);
      }
      return l;
    }

  }

  @Override
  public ReadWriteLock getDiskSafeBigReadWriteLock(File diskSafePath) {
    synchronized (diskSafeBigReadWriteLocks) {
      ReadWriteLock rwl = diskSafeBigReadWriteLocks.get(diskSafePath);
      if (rwl == null) {
        rwl = new ReentrantReadWriteLock();
        diskSafeBigReadWriteLocks.put(diskSafePath, rwl);
      }
      return rwl;
    }
  }

  public synchronized DiskSafeMetaData createDiskSafe(File diskSafe, EncryptionType dbKeyType)
      throws MetaDataException {
    // The metadata is created before the count changes, so if creation throws, the count is left
    // unchanged.
    DiskSafeMetaData ds = DiskSafeMetaData.create(diskSafe, dbKeyType, this);
    Integer cnt = getReferenceCount(diskSafe);
    cnt++;
    diskSafeCounts.put(diskSafe, cnt);
    return ds;
  }

  public synchronized DiskSafeMetaData openDiskSafe(File diskSafe) throws MetaDataException {
    DiskSafeMetaData ds = DiskSafeMetaData.open(diskSafe, this);
    Integer cnt = getReferenceCount(diskSafe);
    // A count of zero means no caller currently holds this disk safe. Recovery points still marked
    // as running are therefore cleaned up before this open is counted. For example, 2 cleaned
    // points log the warning "had 2 in process recovery points".
    if (cnt <= 0) {
      // We may need to clean-up any recovery points that were running.
      int cleaned = ds.cleanupRunningRecoveryPoints();
      if (cleaned > 0) logger.warn(FOUND_IN_PROCESS_RECOVERY_POINTS, diskSafe, cleaned);
    }
    cnt++;
    diskSafeCounts.put(diskSafe, cnt);
    return ds;
  }

  public synchronized void returnDiskSafe(File diskSafe, DiskSafeMetaData d) {
    // The handle is closed only if it is still open, but the count is decreased either way.
    if (d.isOpen()) d.close();
    Integer cnt = getReferenceCount(diskSafe);
    cnt--;
    diskSafeCounts.put(diskSafe, cnt);
  }

  public synchronized void closeDiskSafe(File diskSafe) throws MetaDataException {
    Integer cnt = getReferenceCount(diskSafe);
    // The close goes ahead only when no opens are outstanding. A path that was never opened counts
    // as zero.
    if (cnt > 0) throw new MetaDataException(CANT_CLOSE_WHILE_IN_USE);
    DiskSafeMetaData.close(diskSafe);
  }

  public synchronized int getReferenceCount(File diskSafe) {
    Integer cnt = diskSafeCounts.get(diskSafe);
    if (cnt == null) cnt = new Integer(0);
    return cnt;
  }

  public synchronized void destroyDiskSafe(File diskSafe) throws MetaDataException {
    Integer cnt = getReferenceCount(diskSafe);
    // After this check, closeDiskSafe's own check passes as well. The nested call works because
    // the monitor is reentrant. The path is then deleted even if it is missing, after a warning.
    if (cnt > 0) throw new MetaDataException(CANT_DELETE_WHILE_IN_USE);
    closeDiskSafe(diskSafe);
    if (!diskSafe.exists()) logger.warn(DELETE_DISK_SAFE_PATH_DOES_NOT_EXIST, diskSafe);
    deleteDir(diskSafe);
  }

  /**
   * Deletes depth first, because File.delete fails on a directory that still has entries. A path
   * that does not exist returns quietly. The first entry that cannot be deleted throws with its
   * path, and everything not yet deleted stays in place.
   */
  private static void deleteDir(File dir) throws MetaDataException {
    if (!dir.exists()) return;
    if (dir.isDirectory()) {
      for (String thisFile : dir.list()) {
        File current = new File(dir, thisFile);
        deleteDir(current);
      }
    }
    if (!dir.delete()) throw new MetaDataException(UNABLE_TO_DELETE, dir.toString());
  }

  /**
   * Map key for recovery point locks. equals requires both the same path and the same number.
   * hashCode adds the path's hash to the number cast to int, so number 5 adds 5.
   */
  private class RecoveryPointKey {
    public File diskSafePath;
    public long recoveryPointNum;

    RecoveryPointKey(File diskSafePath, long recoveryPointNum) {
      this.diskSafePath = diskSafePath;
      this.recoveryPointNum = recoveryPointNum;
    }

    @Override
    public int hashCode() {
      return diskSafePath.hashCode() + (int) recoveryPointNum;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      // Requires the exact class, so only another RecoveryPointKey can be equal.
      if (obj.getClass() != DiskSafeManager.RecoveryPointKey.class) return false;
      DiskSafeManager.RecoveryPointKey other = (DiskSafeManager.RecoveryPointKey) obj;
      if (other.diskSafePath.equals(diskSafePath) && other.recoveryPointNum == recoveryPointNum) return true;
      return false;
    }
  }
}
