package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.util.Extent;
import com.dalralin.util.ExtentTree;

import java.io.IOException;

/**
 * Builds a recovery point's block bitmap from the allocation extents stored with it, so no file
 * system has to be read. Extents reaching past the recovery point's last block are cut there.
 */
class AllocationBitmapFactory implements BlockBitmapFactory {

	@Override
	public BlockBitmap readBlockBitmap(RecoveryPoint2 recoveryPoint) throws IOException {
		// Only a RecoveryPointImpl is accepted; any other RecoveryPoint2 throws
		// ClassCastException.
		final RecoveryPointImpl rp = (RecoveryPointImpl) recoveryPoint;
		final long total = rp.getTotalBlockCount();
		final ExtentTree tree = new ExtentTree(0, total);
		try {
			final AllocationExtentCursor cursor = rp.store.readAllocationExtents(rp.id);
			try {
				Extent e;
				while ((e = cursor.next()) != null) {
					// Extents starting at or past total are dropped, and the rest are cut at
					// total. For example, with total 100, an extent at 95 of length 10 sets blocks
					// 95 to 99.
					if (e.start < total)
						tree.set(e.start, Math.min(e.length, total - e.start));
				}
			} finally {
				// Closed even when a read fails, which releases the statement and result set.
				cursor.close();
			}
		} catch (BlockStoreException e) {
			throw new IOException("Failed to read allocation extents of recovery point " + rp.id, e);
		}
		return new BlockBitmap() {
			@Override
			public boolean isAllocated(long block) {
				return tree.isSet(block);
			}
		};
	}
}
