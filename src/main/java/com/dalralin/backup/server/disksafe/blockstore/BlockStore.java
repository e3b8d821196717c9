/*
 * Abstract JDBC block store that keeps changed blocks, their checksums, allocated extents and
 * recovery point records in a database whose driver, URL and SQL text come from the abstract
 * methods. initialize loads the driver and opens the one shared connection, and createStatements
 * prepares reusable statements on it; readBlock, readBlockSum and the insert methods use those
 * statements, so both must run first. beginTransaction turns off auto-commit and commitChanges or
 * rollbackChanges ends the transaction. Between these, insertedBlocks and deletedBlocks add up
 * block and byte counts that commitChanges passes to updateHeaderStats. Public methods are
 * synchronized on the store, and opening a recovery point also takes that point's read lock.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BlockStore extends AbstractBlockStore {
	private static final Logger log = LoggerFactory.getLogger(BlockStore.class);

	@I18NMessage("Could not open or create block storage in disk safe")
	public static final String COULD_NOT_OPEN_OR_CREATE = "Errors.Blockstore.could-not-open-or-create-block-safe";
	@I18NMessage("Failed to read block {0}")
	public static final String FAILED_TO_READ_BLOCK = "Errors.Blockstore.failed-to-read-block";
	@I18NMessage("Failed to read block checksum")
	public static final String FAILED_TO_READ_BLOCK_SUM = "Errors.Blockstore.failed-to-read-block-sum";
	@I18NMessage("Failed to insert block #{0} ({1})")
	public static final String FAILED_TO_INSERT_BLOCK = "Errors.Blockstore.failed-to-insert-block";
	@I18NMessage("Failed to insert allocated extent #({0},{1}) ({2})")
	public static final String FAILED_TO_INSERT_ALLOCATED_EXTENT = "Errors.Blockstore.failed-to-insert-allocated-extent";
	@I18NMessage("Failed to delete block {0} ({1}-{2})")
	public static final String FAILED_TO_DELETE_BLOCK = "Errors.Blockstore.failed-to-delete-block";
	@I18NMessage("Failed to create new recovery point, changes rolled back")
	public static final String FAILED_TO_CREATE_RECOVERY_POINT = "Errors.Blockstore.failed-to-create-new-recovery-point-changes-rolled-back";
	@I18NMessage("Failed to get newest recovery point ID")
	public static final String FAILED_TO_GET_NEWEST_RECOVERY_POINT_ID = "Errors.Blockstore.failed-to-get-newest-recovery-point-id";
	@I18NMessage("Failed to find recovery point ID newer than {0}")
	public static final String FAILED_TO_FIND_NEWER_RECOVERY_POINT_ID = "Errors.Blockstore.failed-to-find-recovery-point-id-newer-than";
	@I18NMessage("Failed to read recovery point. Recovery point {0} does not exist.")
	public static final String FAILED_TO_READ_RECOVERY_POINT_MISSING = "Errors.Blockstore.failed-to-read-recovery-point-does-not-exist";
	@I18NMessage("Failed to open recovery point {0}")
	public static final String FAILED_TO_OPEN_RECOVERY_POINT = "Errors.Blockstore.failed-to-open-recovery-point";
	@I18NMessage("Failed to commit changes to block safe")
	public static final String FAILED_TO_COMMIT_CHANGES = "Errors.Blockstore.failed-to-commit-changes-to-block-safe";
	@I18NMessage("Failed to roll back changes made to the block safe")
	public static final String FAILED_TO_ROLL_BACK_CHANGES = "Errors.Blockstore.failed-to-roll-back-changes-made-to-the-block-safe";
	@I18NMessage("Failed to close block safe")
	public static final String FAILED_TO_CLOSE_BLOCK_SAFE = "Errors.Blockstore.failed-to-close-block-safe";
	@I18NMessage("Read block #{0} - {1}ms")
	public static final String DEBUG_READ_BLOCK_TIME = "Errors.Blockstore.debug-msg-read-block-time";
	@I18NMessage("R1DB Version {0}")
	public static final String DEBUG_R1DB_VERSION = "Debug.Blockstore.r1db-version";

	/**
	 * Single connection shared by every method; it is null until initialize runs.
	 */
	protected Connection connection;
  /**
   * The six prepared statements are created by createStatements on the current connection and are
   * reused for every call, so they depend on that connection staying open.
   */
  protected PreparedStatement readBlockStatement;
	protected PreparedStatement readBlockSumStatement;
	protected PreparedStatement readAllocationStatement;
	protected PreparedStatement insertBlockStatement;
	protected PreparedStatement insertChecksumStatement;
	protected PreparedStatement insertAllocatedExtentStatement;
	protected String databasePath;

	/**
	 * Only stores the path; no database work happens until initialize.
	 */
	protected BlockStore(final String databasePath, BlockBitmapFactory bitmapFactory) {
		super(bitmapFactory);
		this.databasePath = databasePath;
	}

	/*
	 * Attempts to connect to an existing blockstore,
	 * or creates a new one if necessary.
	 */
	protected synchronized void initialize() throws BlockStoreException {
		try {
			startDriver();
			final String connectionURL = getConnectionURL();
			// startDriver loads the driver class first so that DriverManager can find a registered
			// driver that accepts this URL.
			final Driver driver = DriverManager.getDriver(connectionURL);
			final Properties properties = new Properties();
			properties.setProperty("shared_cache", "true");
			connection = driver.connect(connectionURL, properties);
			connection.close();
			connection = driver.connect(connectionURL, properties);
			log.debug(DEBUG_R1DB_VERSION, connection.getMetaData().getDatabaseProductVersion());
		} catch (SQLException e) {
			// A missing driver class is not caught here, because startDriver throws an unchecked
			// RuntimeException rather than an SQLException.
			throw new BlockStoreException(e, COULD_NOT_OPEN_OR_CREATE);
		}
	}

	@Override
	public synchronized IncrementalBlock readBlock(long recoveryPointId, long blockNum) throws BlockStoreException {
		try {
			// Block number is bound before the recovery point ID, so the placeholders in
			// getReadBlockSQL must follow that order.
			readBlockStatement.setLong(1, blockNum);
			readBlockStatement.setLong(2, recoveryPointId);
			final ResultSet rs = readBlockStatement.executeQuery();
			try {
				// No matching row yields null rather than an exception, so callers must check for
				// a missing block.
				if (!rs.next()) {
					return null;
				} else {
					// Columns are read by position as flags, data length and data bytes, matching
					// the select list of getReadBlockSQL.
					final int flags = rs.getInt(1);
					final int dataLen = rs.getInt(2);
					final byte[] data = rs.getBytes(3);
					return new IncrementalBlock(flags, blockNum, dataLen, data);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_READ_BLOCK, blockNum);
		}
	}

	@Override
	public synchronized byte[] readBlockSum(long recoveryPointId, long blockNum) throws BlockStoreException {
		try {
			readBlockSumStatement.setLong(1, blockNum);
			readBlockSumStatement.setLong(2, recoveryPointId);
			final ResultSet rs = readBlockSumStatement.executeQuery();
			try {
				if (!rs.next()) {
					return null;
				}
				// Returns the first column of the first row only; any further rows are ignored.
				return rs.getBytes(1);
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_READ_BLOCK_SUM);
		}
	}

	@Override
	public synchronized void insertChangedBlock(long recoveryPointId, Block block) throws BlockStoreException {
		try {
			insertBlockStatement.setLong(1, block.getBlockNum());
			insertBlockStatement.setLong(2, recoveryPointId);
			insertBlockStatement.setInt(3, block.getFlags());
			insertBlockStatement.setBytes(4, block.getBlockData());
			// The block row and the checksum row are written on the same connection, so inside a
			// beginTransaction scope they commit or roll back together.
			insertBlockStatement.executeUpdate();

			insertChecksumStatement.setLong(1, block.getBlockNum());
			insertChecksumStatement.setLong(2, recoveryPointId);
			// The checksum row stores the raw length of the block data as passed in, not a value
			// read back from the database.
			insertChecksumStatement.setInt(3, block.getBlockData().length);
			insertChecksumStatement.setBytes(4, block.getMd5sum());
			insertChecksumStatement.executeUpdate();
			// Counts are added only after both inserts succeed; they reach the header only when
			// commitChanges runs.
			insertedBlocks(1, block.getBlockData().length);
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_INSERT_BLOCK, block.getBlockNum(), e.getMessage());
		}
	}

	@Override
	public synchronized void insertAllocatedExtent(long recoveryPointId, long start, long end) throws BlockStoreException {
		try {
			insertAllocatedExtentStatement.setLong(1, recoveryPointId);
			insertAllocatedExtentStatement.setLong(2, start);
			insertAllocatedExtentStatement.setLong(3, end);
			// Binding order is recovery point, start, end, which getInsertAllocatedExtentSQL must
			// match.
			insertAllocatedExtentStatement.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_INSERT_ALLOCATED_EXTENT, start, end, e.getMessage());
		}
	}

	@Override
	public synchronized RecoveryPointInfo newRecoveryPoint(long bytesRead, CompressionType compressionType) throws BlockStoreException {
		if (bytesRead < 0)
			throw new IllegalArgumentException("New recovery point length cannot be negative");
		// Opens a transaction that is not committed here; on success the caller must end it with
		// commitChanges or rollbackChanges.
		beginTransaction();
		try {
			// IDs follow the newest one: an empty store gives -1 + 1 = 0, and a newest ID of 4
			// gives 5.
			final long recoveryPointID = getNewestRecoveryPointID() + 1;
			final PreparedStatement recPtStatement = connection.prepareStatement(getInsertRecoveryPointSQL());
			try {
				final Date date = new Date();
				recPtStatement.setLong(1, recoveryPointID);
				recPtStatement.setLong(2, bytesRead);
				recPtStatement.setInt(3, compressionType.getValue());
				// Creation time is stored as epoch milliseconds, and the same Date is passed to
				// the returned object.
				recPtStatement.setLong(4, date.getTime());
				recPtStatement.executeUpdate();
				return new RecoveryPointImpl(this, recoveryPointID, bytesRead, compressionType, date);
			} finally {
				recPtStatement.close();
			}
		} catch (Exception e) {
			// Any failure, including a runtime one, rolls back the whole transaction before the
			// error is wrapped.
			rollbackChanges();
			throw new BlockStoreException(e, FAILED_TO_CREATE_RECOVERY_POINT);
		}
	}

	protected synchronized long getNewestRecoveryPointID() throws BlockStoreException {
		try {
			final Statement statement = connection.createStatement();
			try {
				final ResultSet rs = statement.executeQuery(getNewestRecoveryPointSQL());
				try {
					if (!rs.next()) {
						// -1 means no recovery point exists, which newRecoveryPoint turns into a
						// first ID of 0.
						return -1;
					} else {
						return rs.getInt(1);
					}
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(FAILED_TO_GET_NEWEST_RECOVERY_POINT_ID);
		}
	}
	
	/**
	 * Returns the recovery point ID newer than the input recovery point. Returns -1 if there is none.
	 */
	protected synchronized long getNewerRecoveryPointID(long recoveryPointId) throws BlockStoreException {
		try {
			final PreparedStatement statement = connection.prepareStatement(getNewerRecoveryPointSQL());
			try {
				statement.setLong(1, recoveryPointId);
				final ResultSet rs = statement.executeQuery();
				try {
					if (!rs.next()) {
						return -1;
					} else {
						// Which ID counts as newer is decided entirely by
						// getNewerRecoveryPointSQL; only its first row is used.
						return rs.getInt(1);
					}
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_FIND_NEWER_RECOVERY_POINT_ID, recoveryPointId);
		}
	}
	
	/**
	 * Mirror of getNewerRecoveryPointID driven by getOlderRecoveryPointSQL, also returning -1 when
	 * there is no row.
	 */
	protected synchronized int getOlderRecoveryPointID(long recoveryPointId) throws BlockStoreException {
		try {
			final PreparedStatement statement = connection.prepareStatement(getOlderRecoveryPointSQL());
			try {
				statement.setLong(1, recoveryPointId);
				final ResultSet rs = statement.executeQuery();
				try {
					if (!rs.next()) {
						return -1;
					} else {
						return rs.getInt(1);
					}
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_FIND_NEWER_RECOVERY_POINT_ID, recoveryPointId);
		}
	}

	@Override
	public synchronized RecoveryPoint2 openRecoveryPoint(long recoveryPointID, Cipher cipher) throws BlockStoreException {
		if (recoveryPointID < 0)
			throw new IllegalArgumentException("Cannot open negative recovery point "+recoveryPointID);
		boolean releaseReadLock = true;
		// The read lock is taken before the record is queried, so the point's data is read under
		// that lock.
		final Lock readLock = getRecoveryPointRWLock(recoveryPointID).readLock();
		readLock.lock();
		try {
			final PreparedStatement recordStatement = connection.prepareStatement(getReadRecoveryPointSQL());
			try {
				recordStatement.setLong(1, recoveryPointID);
				final ResultSet resultSet = recordStatement.executeQuery();
				try {
					if (!resultSet.next()) {
						throw new BlockStoreException(FAILED_TO_READ_RECOVERY_POINT_MISSING, recoveryPointID);
					}
					final long length = resultSet.getLong(1);
					final CompressionType compressionType = CompressionType.valueOf(resultSet.getInt(2));
					final Date date = new Date(resultSet.getLong(3));
					// Cleared only after every column has been read, so a missing row, an SQL
					// error or a failing conversion above still releases the lock in the finally.
					releaseReadLock = false;
					// On success the read lock is not released here and remains held after this
					// method returns.
					return new RecoveryPointImpl(this, cipher, recoveryPointID, length, compressionType, date);
				} finally {
					resultSet.close();
				}
			} finally {
				recordStatement.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_OPEN_RECOVERY_POINT, recoveryPointID);
		} finally {
			if (releaseReadLock) {
				readLock.unlock();
			}
		}
	}

	/** Returns whether the given recovery point exists within this block store.
	 * 
	 * @param recoveryPointID The recovery point ID whose existence to check.
	 * @return true if the recovery point exists and false if it does not.
	 * @throws BlockStoreException on any failure.
	 */
	@Override
	public synchronized boolean doesRecoveryPointExist(long recoveryPointID) throws BlockStoreException {
		// Negative IDs are answered without taking a lock or querying.
		if (recoveryPointID < 0)
			return false;
		boolean releaseReadLock = true;
		// Unlike openRecoveryPoint, the lock is always released before this method returns.
		final Lock readLock = getRecoveryPointRWLock(recoveryPointID).readLock();
		readLock.lock();
		boolean exists = false;
		try {
			final PreparedStatement recordStatement = connection.prepareStatement(getReadRecoveryPointSQL());
			try {
				recordStatement.setLong(1, recoveryPointID);
				final ResultSet resultSet = recordStatement.executeQuery();
				try {
					if (!resultSet.next())
						return false;
					exists = true;
				} finally {
					resultSet.close();
				}
			} finally {
				recordStatement.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_OPEN_RECOVERY_POINT, recoveryPointID);
		} finally {
			if (releaseReadLock) {
				readLock.unlock();
			}
		}
		return exists;
	}

	private void startDriver() {
		final String driverID = getDriverID();
		try {
			// Loading the driver class lets a JDBC driver register itself with DriverManager.
			Class.forName(driverID);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("No "+getEngineName()+" driver! (" +driverID +")");
		}
	}

	@Override
	public synchronized void beginTransaction() throws BlockStoreException {
		try {
			// With auto-commit off, later writes stay pending until commitChanges or
			// rollbackChanges.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_COMMIT_CHANGES);
		}
		// Counters restart so that only changes made inside this transaction reach
		// updateHeaderStats.
		pendingBytes = 0;
		pendingBlocks = 0;
	}

	@Override
	public synchronized void commitChanges() throws BlockStoreException {
		// Header stats are updated before the commit, so any changes it makes on this connection
		// are committed in the same transaction as the blocks.
		updateHeaderStats(pendingBlocks, pendingBytes);
		try {
			connection.commit();
			// Restores auto-commit so writes outside a beginTransaction scope commit immediately.
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_COMMIT_CHANGES);
		}
		// Counters are cleared only on a successful commit; if the commit throws they keep their
		// values.
		pendingBytes = 0;
		pendingBlocks = 0;
	}

	@Override
	public synchronized void rollbackChanges() throws BlockStoreException {
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_ROLL_BACK_CHANGES);
		}
		// Discarding the counters keeps rolled-back blocks out of the next header update.
		pendingBytes = 0;
		pendingBlocks = 0;
	}

	/**
	 * Must run after initialize has opened the connection, since every statement is prepared on
	 * it.
	 */
	protected synchronized void createStatements() throws SQLException {
		insertBlockStatement = connection.prepareStatement(getInsertBlockSQL());
		insertChecksumStatement = connection.prepareStatement(getInsertChecksumSQL());
		insertAllocatedExtentStatement = connection.prepareStatement(getInsertAllocatedExtentSQL());
		readBlockStatement = connection.prepareStatement(getReadBlockSQL());
		readBlockSumStatement = connection.prepareStatement(getReadBlockSumSQL());
		readAllocationStatement = connection.prepareStatement(getReadAllocationExtentSQL());
	}

	@Override
	public synchronized void close() throws BlockStoreException {
		try {
			if (!connection.isClosed()) {
				// An open transaction is rolled back, so uncommitted inserts are dropped rather
				// than saved on close.
				if (!connection.getAutoCommit()) {
					connection.rollback();
				}
				connection.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(e, FAILED_TO_CLOSE_BLOCK_SAFE);
		}
	}

	/**
	 * Net pending counts since the last begin, commit or rollback; deletions subtract, so they can
	 * go below zero.
	 */
	private long pendingBlocks = 0;
	private long pendingBytes = 0;
	/**
	 * Notifies the Block Store of pending changes to stats, to be applied on the next call to {@link #commitChanges()}.
	 */
	protected void insertedBlocks(long blocksInserted, long bytesInserted) {
		// Only non-negative amounts are accepted; removals must go through deletedBlocks.
		if (blocksInserted < 0 || bytesInserted < 0) {
			throw new IllegalArgumentException("blocksInserted and bytesInserted cannot be negative");
		}
		pendingBlocks += blocksInserted;
		pendingBytes += bytesInserted;
	}
	
	protected void deletedBlocks(long blocksDeleted, long bytesDeleted) {
		if (blocksDeleted < 0 || bytesDeleted < 0) {
			throw new IllegalArgumentException("blocksDeleted and bytesDeleted cannot be negative");
		}
		pendingBlocks -= blocksDeleted;
		pendingBytes -= bytesDeleted;
	}

	protected abstract String getDriverID();
	protected abstract String getConnectionURL();
	protected abstract String getCreateBlockTableSQL();
	protected abstract String getCreateAllocationTableSQL();
	protected abstract String getDropAllocationTableSQL();
	protected abstract String getReadBlockSQL();
	protected abstract String getReadBlockSumSQL();
	protected abstract String getInsertBlockSQL();
	protected abstract String getInsertChecksumSQL();
	protected abstract String getInsertAllocatedExtentSQL();
	protected abstract String getNewestRecoveryPointSQL();
	protected abstract String getInsertRecoveryPointSQL();
	protected abstract String getReadRecoveryPointSQL();
	protected abstract String getNewerRecoveryPointSQL();
	protected abstract String getOlderRecoveryPointSQL();
	protected abstract String getReadAllocationExtentSQL();
	protected abstract void createDB(String deviceUID, int blockSize, EncryptionType encryptionType) throws BlockStoreException;
	protected abstract void loadDB() throws BlockStoreException;
	/**
	 * Receives the pending block and byte deltas from commitChanges, which may be negative after
	 * deletions.
	 */
	protected abstract void updateHeaderStats(long additionalBlocks, long additionalChanges) throws BlockStoreException;
	
	@Override
	public abstract AbstractBlockStore.StoreSize getHeaderStats() throws BlockStoreException;
}
