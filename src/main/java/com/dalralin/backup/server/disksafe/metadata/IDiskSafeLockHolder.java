package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Hands out the locks shared by everyone using the same disk safe.
 */
public interface IDiskSafeLockHolder {
  /**
   * The lock for one recovery point of the given disk safe.
   */
  public ReadWriteLock getRPLock(File diskSafe, long recoveryPoint);

  public Lock getDiskSafeOneWriterLock(File diskSafePath);

  public ReadWriteLock getDiskSafeBigReadWriteLock(File diskSafePath);
}
