package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

/**
 * Builds the map of blocks in use in a recovery point.
 */
public interface BlockBitmapFactory {
	/**
	 * AllocationBitmapFactory throws only IOException.
	 */
	public BlockBitmap readBlockBitmap(RecoveryPoint2 recoveryPoint) throws IOException, FsException;
}
