package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.Extent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import mazz.i18n.annotation.I18NMessage;

/**
 * Steps through the allocation extents of a recovery point. Column 1 holds the first block and
 * column 2 the last block of each extent (see RecoveryPointImpl.insertAllocatedExtent).
 */
public class AllocationExtentCursor {
	@I18NMessage("Failed to read next allocation extent from recovery point {0}")
	public static final String FAILED_TO_READ_NEXT_EXTENT = "Errors.Blockstore.failed-to-read-next-allocation-extent-from-recovery-point";

	Statement statement;
	ResultSet resultSet;
	boolean exhausted = false;
	long recoveryPointId;

	AllocationExtentCursor(long recoveryPointId, Statement statement, ResultSet resultSet) {
		this.recoveryPointId = recoveryPointId;
		this.statement = statement;
		this.resultSet = resultSet;
	}

	/**
	 * Disposes of the database objects used by this cursor.
	 */
	public void close() {
		// Close errors are ignored and both fields are nulled, so a second close does nothing.
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
			}
			resultSet = null;
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
			}
			statement = null;
		}
	}

	/**
	 * @return the next extent, or null at the end.
	 */
	public Extent next() throws BlockStoreException {
		// After the end, null is returned without touching the result set again.
		if (exhausted) {
			return null;
		}
		try {
			if (!resultSet.next()) {
				exhausted = true;
				return null;
			}
			final long start = resultSet.getLong(1);
			final long end = resultSet.getLong(2);
			// The stored last block is inclusive, so first block 10 and last block 14 give length
			// 5.
			return new Extent(start, end - start + 1);
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_READ_NEXT_EXTENT, recoveryPointId);
		}
	}
}
