/*
 * Stand-in: no ext2/3/4 reader is written (nothing served does it, and it would outgrow its
 * callers). Nothing builds this class; opening a recovery point's file system refuses with an
 * FsException (RecoveryPoint2.openAsFileSystem). It exists for the instanceof test in the file
 * restore.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.Inode;

/**
 * Declares no members, so a subclass is an Inode with only this type added.
 */
public abstract class Ext4Inode extends Inode {
}
