package com.dalralin.backup.server.fs;

/**
 * An object of a file system: a Directory, File, SymLink or Device, as the type bits of its inode
 * say.
 */
public abstract class FsObject {
}
