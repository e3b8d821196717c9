/*
 * Stand-in: no NTFS reader is written (nothing served does it, and it would outgrow its callers).
 * Nothing builds this class; opening a recovery point's file system refuses with an FsException
 * (RecoveryPoint2.openAsFileSystem). It exists for the instanceof test in RecoveryPoint.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FileSystem;

/**
 * This class is abstract and declares no members, so it only marks a file system by its type.
 */
public abstract class NtfsFileSystem implements FileSystem {
}
