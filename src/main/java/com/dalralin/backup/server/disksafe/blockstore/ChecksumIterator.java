package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Walks the checksums of a recovery point in ascending block order. With no reader (a seed
 * backup) it is finished from the start.
 */
public class ChecksumIterator {
	@I18NMessage("Failed to read the checksums of recovery point {0}")
	public static final String FAILED_TO_READ_CHECKSUMS = "Errors.Blockstore.failed-to-read-checksums-of-recovery-point";

	private ChecksumCursor cursor;
	private boolean finished;
	/**
	 * Long.MAX_VALUE both before the first next and after the end.
	 */
	private long lastBlock = Long.MAX_VALUE;

	public ChecksumIterator(ChecksumReader reader) throws BlockStoreException {
		if (reader == null) {
			finished = true;
			return;
		}
		// Only readers whose recovery point is a RecoveryPointImpl work; any other throws
		// ClassCastException.
		final RecoveryPointImpl rp = (RecoveryPointImpl) reader.recoveryPoint;
		final ResultSet rs = rp.store.readAllBlockSums(rp.id);
		try {
			// The cursor owns the statement and the result set; close releases both.
			cursor = new ChecksumCursor(rp.id, rs.getStatement(), rs);
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_READ_CHECKSUMS, rp.id);
		}
	}

	/**
	 * @return the next checksum, or null at the end.
	 */
	public Checksum next() throws BlockStoreException {
		if (finished)
			return null;
		final Checksum sum = cursor.next();
		if (sum == null) {
			finished = true;
			lastBlock = Long.MAX_VALUE;
		} else {
			lastBlock = sum.getBlockNum();
		}
		return sum;
	}

	/**
	 * The block number of the checksum last handed out, or Long.MAX_VALUE once finished.
	 */
	public long next_block() {
		return lastBlock;
	}

	public boolean finished() {
		return finished;
	}

	public void close() {
		// With no reader the cursor is null, so close then does nothing.
		if (cursor != null)
			cursor.close();
	}
}
