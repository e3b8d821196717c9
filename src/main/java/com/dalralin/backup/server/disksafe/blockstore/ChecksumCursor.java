package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import mazz.i18n.annotation.I18NMessage;

/**
 * Steps through a recovery point, returning {@link Checksum} objects for each block in the recovery point.
 * 
 *
 */
public class ChecksumCursor {
  @I18NMessage("Failed to read next checksum from recovery point {0}")
  public static final String FAILED_TO_READ_NEXT_CHECKSUM = "Errors.Blockstore.failed-to-read-next-checksum-from-recovery-point";
	/**
	 * The cursor owns this statement and result set and releases them in close. Column 1 holds the
	 * block number and column 2 the checksum.
	 */
	Statement statement;
	ResultSet resultSet;
	long currentBlockNum = 0;
	boolean exhausted = false;
	long recoveryPointId; 
	
	ChecksumCursor(long recoveryPointId, Statement statement, ResultSet resultSet) {
		this.statement = statement;
		this.resultSet = resultSet;
		this.recoveryPointId = recoveryPointId;
	}
	
	/**
	 * Dispose of any database objects used in this cursor.
	 */
	public void close() {
		// Close errors are ignored and the fields are nulled, so closing again does nothing.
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
	 * Retrieve the next checksum in the recovery point. 
	 * 
	 * @return The next checksum in this recovery point, or <b>null</b> if we've reached the end of the recovery point.
	 */
	public Checksum next () throws BlockStoreException {
		// Once the end has been reached, later calls return null without touching the result set.
		if (exhausted) {
			return null;
		}
		try {
			if (!resultSet.next()) {
				exhausted = true;
				return null;
			}
			currentBlockNum = resultSet.getLong(1);
			byte[] checksum = resultSet.getBytes(2);
			return new Checksum(currentBlockNum, checksum);
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_READ_NEXT_CHECKSUM, recoveryPointId);
		}
	}
	
	/**
	 * Returns whether this cursor has already been run to completion.
	 */
	public final boolean finished () {
		// True only after next has returned null at the end, not after close.
		return exhausted;
	}
}
