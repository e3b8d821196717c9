/*
 * Immutable holder of seven size figures of a disk safe: each is set once through the constructor
 * and read back unchanged through its getter. It is Serializable, so it can travel inside
 * DiskSafeData.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.Serializable;

/**
 * Size figures of a disk safe: its bytes on disk, and the blocks and pages of its block stores.
 */
public class DiskSafeSizeStats implements Serializable {
  /**
   * Changing this value makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  private final Long sizeInBytes;
  private final Long blocksUsed;
  private final Long blockBytesUsed;
  private final Long blocksAllocated;
  private final Long blockBytesAllocated;
  private final Long pageCount;
  private final Long pageCountBytes;

  /**
   * All seven parameters are Long, so passing them in the wrong order still compiles; callers must
   * follow the field order shown. Any of them may be null, and the getters return nulls as they
   * are.
   */
  public DiskSafeSizeStats(Long sizeInBytes, Long blocksUsed, Long blockBytesUsed, Long blocksAllocated,
      Long blockBytesAllocated, Long pageCount, Long pageCountBytes) {
    this.sizeInBytes = sizeInBytes;
    this.blocksUsed = blocksUsed;
    this.blockBytesUsed = blockBytesUsed;
    this.blocksAllocated = blocksAllocated;
    this.blockBytesAllocated = blockBytesAllocated;
    this.pageCount = pageCount;
    this.pageCountBytes = pageCountBytes;
  }

  public Long getSizeInBytes() {
    return sizeInBytes;
  }

  public Long getBlocksUsed() {
    return blocksUsed;
  }

  public Long getBlockBytesUsed() {
    return blockBytesUsed;
  }

  public Long getBlocksAllocated() {
    return blocksAllocated;
  }

  public Long getBlockBytesAllocated() {
    return blockBytesAllocated;
  }

  public Long getPageCount() {
    return pageCount;
  }

  public Long getPageCountBytes() {
    return pageCountBytes;
  }
}
