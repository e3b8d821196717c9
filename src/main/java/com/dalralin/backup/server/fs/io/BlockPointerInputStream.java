package com.dalralin.backup.server.fs.io;

import java.io.InputStream;

/**
 * The data of a file, read through the file's block pointers. Only a file system reader builds
 * one, and none is written.
 */
public abstract class BlockPointerInputStream extends InputStream {
}
