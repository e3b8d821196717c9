/*
 * Stores backup blocks, checksums and recovery points in one database file reached through the
 * JDBC connection inherited from BlockStore, supplying the SQL text the base class runs plus the
 * operations specific to this engine. A store is either created, where createDB applies page-size
 * and vacuum settings, builds the tables and writes one header row, or opened, where loadDB reads
 * that row back; both end in createStatements. Deleting a recovery point runs in one transaction
 * under that point's write lock, in three stages that collect candidate block numbers in temporary
 * tables and remove blocks in repeated passes. The SQL and log texts are decoded once when the
 * class loads.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.util.ExtentTree;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

public abstract class SqliteBlockStore extends BlockStore
{
	/**
	 * Table of 128 SQL fragments and log texts read by fixed index throughout the class; it is
	 * filled by the static block below before any of the later static fields that read from it are
	 * initialised.
	 */
	private static final String[] STRINGS;

	static
	{
		// Every slot gets a value here, so any index from 0 to 127 read later is non-null; an
		// index of 128 or more throws ArrayIndexOutOfBoundsException.
		STRINGS = new String[128];

		for (int i = 0; i < STRINGS.length; i++)
		{
			STRINGS[i] = decode("");
		}
	}

	// strings are stored masked and unmasked when the class is loaded
	private static String decode(String encoded)
	{
		// Works on a copy of the characters, XOR-ing each with a mask chosen by its position
		// modulo 5, so positions 0, 5 and 10 share one mask and position 7 uses the same mask as
		// position 2; since XOR undoes itself, applying decode twice returns the input.
		char[] chars = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++)
		{
			int mask;

			switch (i % 5)
			{
				case 0:
					mask = 39;
					break;
				case 1:
					mask = 30;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 76;
					break;
				default:
					mask = 54;
					break;
			}

			chars[i] = (char) (chars[i] ^ mask);
		}

		// Interned, so equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Most diagnostics below are guarded by isDebugEnabled or isTraceEnabled, so their string
	 * building and any extra queries they make run only at those levels.
	 */
	private static Logger LOG = Logger.getLogger(SqliteBlockStore.class.getName());

	/**
	 * Message keys for BlockStoreException, each annotated with its English text; texts with a {0}
	 * placeholder are thrown with one extra argument, such as the recovery point ID or a table
	 * name.
	 */
	@I18NMessage("Failed to create block safe")
	public static final String CREATE_FAILED = decode("");

	@I18NMessage("Failed to get page size")
	public static final String PAGE_SIZE_FAILED = decode("");

	@I18NMessage("Failed to read block safe header")
	public static final String READ_HEADER_FAILED = decode("");

	@I18NMessage("Failed to load block safe")
	public static final String LOAD_FAILED = decode("");

	@I18NMessage("Failed to save block safe header stats")
	public static final String SAVE_STATS_FAILED = decode("");

	@I18NMessage("Failed to read block safe header stats")
	public static final String READ_STATS_FAILED = decode("");

	@I18NMessage("Failed to set temp table type to {0}")
	public static final String SET_TEMP_TYPE_FAILED = decode("");

	@I18NMessage("Failed to get block store page free list count")
	public static final String FREE_LIST_FAILED = decode("");

	@I18NMessage("Failed to get block store page count")
	public static final String PAGE_COUNT_FAILED = decode("");

	@I18NMessage("Failed to get block store max page count")
	public static final String MAX_PAGE_COUNT_FAILED = decode("");

	@I18NMessage("Failed to get block store page size")
	public static final String STORE_PAGE_SIZE_FAILED = decode("");

	@I18NMessage("Failed to create temporary table {0}")
	public static final String CREATE_TEMP_TABLE_FAILED = decode("");

	@I18NMessage("Failed to insert blocks into temporary table for delete")
	public static final String INSERT_TEMP_FAILED = decode("");

	@I18NMessage("Failed to delete blocks that were overwritten in newer recovery points")
	public static final String DELETE_OVERWRITTEN_FAILED = decode("");

	@I18NMessage("Failed to delete blocks that were unallocated in newer recovery points")
	public static final String DELETE_UNALLOCATED_FAILED = decode("");

	@I18NMessage("Failed to delete temporary block table")
	public static final String DROP_TEMP_FAILED = decode("");

	@I18NMessage("Failed to truncate temporary block table")
	public static final String TRUNCATE_TEMP_FAILED = decode("");

	@I18NMessage("Failed to explain query")
	public static final String EXPLAIN_FAILED = decode("");

	@I18NMessage("Cannot delete newest recovery point")
	public static final String NEWEST_DELETE_DENIED = decode("");

	@I18NMessage("Invalid recovery point ID ({0})")
	public static final String INVALID_RP_ID = decode("");

	@I18NMessage("Failed to create statement for temporary table")
	public static final String TEMP_STATEMENT_FAILED = decode("");

	@I18NMessage("Failed to delete blocks that were past the end of the newer recovery points")
	public static final String DELETE_RESIZED_FAILED = decode("");

	@I18NMessage("Failed to delete recovery point {0} from recovery points")
	public static final String DELETE_RP_ROW_FAILED = decode("");

	@I18NMessage("Failed to delete allocation extents from recovery point {0}")
	public static final String DELETE_EXTENTS_FAILED = decode("");

	@I18NMessage("Failed to delete recovery point {0}")
	public static final String DELETE_RP_FAILED = decode("");

	@I18NMessage("Failed to perform an incremental vacuum")
	public static final String INCREMENTAL_VACUUM_FAILED = decode("");

	@I18NMessage("Failed to get block sums for recovery point {0}")
	public static final String READ_BLOCK_SUMS_FAILED = decode("");

	@I18NMessage("Failed to vacuum block store")
	public static final String VACUUM_FAILED = decode("");

	public static final int MAX_TEXT_LENGTH = 4000;

	/**
	 * Vacuum modes with the numbers that configCreatePragmas appends to VACUUM_MODE_PRAGMA when a
	 * database is created; getVacuumModeFromSqlite returns a stored number that can be compared
	 * with getNumericValue.
	 */
	public enum VacuumMode
	{
		VACUUM_MODE_NONE(0), VACUUM_MODE_FULL(1), VACUUM_MODE_INCREMENTAL(2);

		private int numericValue;

		private VacuumMode(int numericValue)
		{
			this.numericValue = numericValue;
		}

		public int getNumericValue()
		{
			return numericValue;
		}
	};

	public static final String TEMP_TABLE_MEMORY_SQL = decode("");

	public static final long MAX_INT_AS_LONG = Integer.MAX_VALUE; // 2147483647;

	public static final String TEMP_TABLE_FILE_SQL = decode("");

	public static final String SQL_ROWS_CLAUSE = decode("");

	/**
	 * Appended as the last piece of each find statement built by deleteBlocksInRangeAndList and
	 * deleteRecoveryPointStage2; those are the statements deleteBlocksInSteps runs once per pass.
	 */
	private final int BATCH_SIZE = 500;

	// subclasses may replace some of the table definitions through the getters
	private final String CREATE_BLOCK_TABLE_SQL = STRINGS[2];

	/**
	 * createTables runs the creation statements in the order block, checksum, sum, extra,
	 * allocation, recovery point.
	 */
	private final String CREATE_CHECKSUM_TABLE_SQL = STRINGS[20];

	private final String CREATE_ALLOCATION_TABLE_SQL = STRINGS[27];

	/**
	 * Exposed only through getDropAllocationTableSQL; createTables drops the block table, not this
	 * one.
	 */
	private final String DROP_ALLOCATION_TABLE_SQL = STRINGS[31];

	/**
	 * Base-class hooks: BlockStore obtains its statement text through these getters, each
	 * returning a per-instance field filled from STRINGS at construction.
	 */
	@Override
	protected String getCreateBlockTableSQL()
	{
		return CREATE_BLOCK_TABLE_SQL;
	}

	@Override
	protected String getCreateAllocationTableSQL()
	{
		return CREATE_ALLOCATION_TABLE_SQL;
	}

	@Override
	protected String getDropAllocationTableSQL()
	{
		return DROP_ALLOCATION_TABLE_SQL;
	}

	private final String CREATE_SUM_TABLE_SQL = STRINGS[17];

	private final String CREATE_EXTRA_TABLE_SQL = STRINGS[16];

	private final String DROP_BLOCK_TABLE_SQL = STRINGS[22];

	private final String CREATE_RP_TABLE_SQL = STRINGS[25];

	private final String NEWEST_RP_SQL = STRINGS[21];

	@Override
	protected String getNewestRecoveryPointSQL()
	{
		return NEWEST_RP_SQL;
	}

	/**
	 * deleteRecoveryPoint takes the neighbour IDs from getNewerRecoveryPointID and
	 * getOlderRecoveryPointID and passes both into every deletion stage.
	 */
	private final String NEWER_RP_SQL = STRINGS[19];

	@Override
	protected String getNewerRecoveryPointSQL()
	{
		return NEWER_RP_SQL;
	}

	private final String OLDER_RP_SQL = STRINGS[23];

	@Override
	protected String getOlderRecoveryPointSQL()
	{
		return OLDER_RP_SQL;
	}

	/**
	 * Set only by the four-argument constructor and read only by configCreatePragmas; a store
	 * built with the two-argument constructor keeps 0 here.
	 */
	private int pageSize;

	/**
	 * Likewise set only through the four-argument constructor; configCreatePragmas calls
	 * getNumericValue on it, so createDB needs a store built that way.
	 */
	private VacuumMode vacuumMode;

	/**
	 * Kept so destroy can delete the database file after close; the base class receives only its
	 * absolute path.
	 */
	private File file;

	/**
	 * Constructor for a new store: createDB later applies the page size and vacuum mode stored
	 * here. The path passed to BlockStore is made absolute first.
	 */
	SqliteBlockStore(File file, int pageSize, VacuumMode vacuumMode, BlockBitmapFactory bitmapFactory)
	{
		super(file.getAbsolutePath(), bitmapFactory);
		this.file = file;
		this.pageSize = pageSize;

		setVacuumMode(vacuumMode);
	}

	/**
	 * Constructor for an existing store opened through loadDB, which never reads pageSize or
	 * vacuumMode.
	 */
	SqliteBlockStore(File file, BlockBitmapFactory bitmapFactory)
	{
		super(file.getAbsolutePath(), bitmapFactory);
		this.file = file;
	}

	private void setVacuumMode(VacuumMode vacuumMode)
	{
		this.vacuumMode = vacuumMode;
	}

	/**
	 * Column names spliced into the temporary-table statements built by createToDeleteTempTable,
	 * deleteBlocksInRangeAndList and deleteRecoveryPointStage2.
	 */
	private static final String BLOCK_NUM_COLUMN = decode("");

	private static final String RP_ID_COLUMN = decode("");

	private static final String EXTENT_COLUMN = decode("");

	private final String INSERT_BLOCK_SQL = STRINGS[24];

	@Override
	protected String getInsertBlockSQL()
	{
		return INSERT_BLOCK_SQL;
	}

	private final String INSERT_CHECKSUM_SQL = STRINGS[15];

	@Override
	protected String getInsertChecksumSQL()
	{
		return INSERT_CHECKSUM_SQL;
	}

	private final String INSERT_ALLOCATION_SQL = STRINGS[30];

	@Override
	protected String getInsertAllocatedExtentSQL()
	{
		return INSERT_ALLOCATION_SQL;
	}

	private final String READ_BLOCK_SQL = STRINGS[29];

	@Override
	protected String getReadBlockSQL()
	{
		return READ_BLOCK_SQL;
	}

	private final String READ_BLOCK_SUM_SQL = STRINGS[18];

	@Override
	protected String getReadBlockSumSQL()
	{
		return READ_BLOCK_SUM_SQL;
	}

	private final String READ_ALLOCATION_SQL = STRINGS[28];

	@Override
	protected String getReadAllocationExtentSQL()
	{
		return READ_ALLOCATION_SQL;
	}

	/**
	 * Returns a field declared below it; all instance field initialisers run during construction,
	 * so the declaration order does not matter once the object exists.
	 */
	@Override
	protected String getInsertRecoveryPointSQL()
	{
		return INSERT_RP_SQL;
	}

	private final String INSERT_RP_SQL = STRINGS[26];

	@Override
	protected String getReadRecoveryPointSQL()
	{
		return READ_RP_SQL;
	}

	private final String READ_RP_SQL = STRINGS[14];

	private synchronized void configPragmas(Statement statement) throws SQLException
	{
		statement.execute(PRAGMA_SQL);
		statement.execute(SYNC_PRAGMA);
	}

	/**
	 * Applied only by createDB, before configPragmas and before any table is created: page size
	 * with pageSize appended, the two vacuum-enabling statements, the vacuum mode number, then the
	 * memory temp store setting. Example: pageSize 4096 with VACUUM_MODE_INCREMENTAL makes the
	 * first statement end in 4096 and the fourth in 2.
	 */
	private synchronized void configCreatePragmas(Statement statement) throws SQLException
	{
		statement.execute(PAGE_SIZE_PRAGMA + pageSize);
		statement.execute(ENABLE_AUTO_VACUUM);
		statement.execute(ENABLE_INCREMENTAL_VACUUM);
		statement.execute(VACUUM_MODE_PRAGMA + vacuumMode.getNumericValue());
		statement.execute(USE_MEMORY_TEMP_STORE);
	}

	/**
	 * Reads the first column of the first row of VACUUM_MODE_SQL; compare the value with
	 * VacuumMode.getNumericValue.
	 */
	public synchronized long getVacuumModeFromSqlite() throws SQLException
	{
		ResultSet result = connection.createStatement().executeQuery(VACUUM_MODE_SQL);

		result.next();

		return result.getLong(1);
	}

	/**
	 * Records name, block size and encryption on the instance before touching the database, then
	 * runs the create-time settings, the common settings, the table builds and the single header
	 * insert in that order; createStatements comes last, after every table exists.
	 */
	@Override
	protected synchronized void createDB(String deviceUID, int blockSize, EncryptionType encryption) throws BlockStoreException
	{
		this.storeName = deviceUID;
		this.blockSize = blockSize;
		this.encryption = encryption;

		try
		{
			Statement statement = connection.createStatement();

			configCreatePragmas(statement);
			configPragmas(statement);

			createTables();

			// Header row: name, block size, the encryption type as text, then two counters
			// starting at 0; loadDB rebuilds the type from its third text column with
			// EncryptionType.valueOf.
			PreparedStatement rpStatement = connection.prepareStatement(INSERT_STATS_SQL);
			rpStatement.setString(1, storeName);
			rpStatement.setInt(2, blockSize);
			rpStatement.setString(3, encryption.toString());
			rpStatement.setLong(4, 0l);
			rpStatement.setLong(5, 0L);
			rpStatement.executeUpdate();

			createStatements();

			// Debug-only checks: each call logs its value, and a failure in any of them aborts
			// creation.
			if (LOG.isDebugEnabled())
			{
				getMaxPageCount();
				getPageSize();
				getHeaderStats();
			}

		}
		catch (SQLException e)
		{
			// Only SQLExceptions are wrapped here; a BlockStoreException from the debug checks
			// passes through unchanged.
			throw new BlockStoreException(e, CREATE_FAILED);
		}

	}

	private static final String PRAGMA_SQL = STRINGS[104];

	private static final String INSERT_STATS_SQL = STRINGS[119];

	private static final String READ_HEADER_SQL = STRINGS[75];

	private static final String READ_STATS_SQL = STRINGS[103];

	private static final String UPDATE_STATS_SQL = STRINGS[90];

	/**
	 * DROP_BLOCK_TABLE_SQL runs before any create statement; the remaining tables are then created
	 * in fixed order on one statement.
	 */
	private synchronized void createTables() throws SQLException
	{
		Statement statement = connection.createStatement();

		statement.execute(DROP_BLOCK_TABLE_SQL);

		statement.execute(CREATE_BLOCK_TABLE_SQL);
		statement.execute(CREATE_CHECKSUM_TABLE_SQL);
		statement.execute(CREATE_SUM_TABLE_SQL);
		statement.execute(CREATE_EXTRA_TABLE_SQL);
		statement.execute(CREATE_ALLOCATION_TABLE_SQL);
		statement.execute(CREATE_RP_TABLE_SQL);
	}

	/**
	 * Opens an existing store: applies the common settings, then restores storeName, blockSize and
	 * encryption from the first header row. No row is reported as READ_HEADER_FAILED, and because
	 * that is not an SQLException it escapes without the LOAD_FAILED wrapper.
	 */
	@Override
	protected synchronized void loadDB() throws BlockStoreException
	{
		try
		{
			Statement statement = connection.createStatement();

			try
			{

				configPragmas(statement);

				ResultSet result = statement.executeQuery(READ_HEADER_SQL);

				try
				{
					if (result.next())
					{
						storeName = result.getString(1);
						blockSize = result.getInt(2);
						// valueOf throws IllegalArgumentException for text that names no
						// EncryptionType constant, and that is not caught here.
						encryption = EncryptionType.valueOf(result.getString(3));

						if (LOG.isDebugEnabled())
						{
							getMaxPageCount();
							getPageSize();
							getHeaderStats();
						}

					}
					else
					{
						throw new BlockStoreException(READ_HEADER_FAILED);
					}
				}
				finally
				{
					result.close();
				}
			}
			finally
			{
				statement.close();
			}

			// Runs only after the header statement and result set are closed and the header fields
			// are set.
			createStatements();
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, LOAD_FAILED);
		}
	}

	/**
	 * Builds a StoreSize from the first two long columns of the first READ_STATS_SQL row. An empty
	 * result throws READ_STATS_FAILED; the statement and result set are closed on every path.
	 */
	@Override
	public StoreSize getHeaderStats() throws BlockStoreException
	{
		try
		{
			PreparedStatement statement = connection.prepareStatement(READ_STATS_SQL);

			try
			{

				ResultSet result = executeQueryPS(statement);

				try
				{
					if (result.next())
					{
						StoreSize storeSize = new StoreSize(result.getLong(1), result.getLong(2));

						if (LOG.isDebugEnabled())
						{
							LOG.debug(STRINGS[102] + storeSize.getBlocksInStore() + STRINGS[91] + storeSize.getBlockBytesInStore() + "");
						}

						return storeSize;
					}
					else
					{
						throw new BlockStoreException(READ_STATS_FAILED);
					}
				}
				finally
					{
						result.close();
					}
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, READ_STATS_FAILED);
		}
	}

	/**
	 * Read-modify-write: takes the current totals from getHeaderStats, adds the signed deltas and
	 * writes both sums back. Example: stored 10 blocks and 40960 bytes with deltas -2 and -8192
	 * gives 8 and 32768. The parameters are deltas, not new totals.
	 */
	@Override
	protected void updateHeaderStats(long lBlocks, long lBlockBytes) throws BlockStoreException
	{
		StoreSize storeSize = getHeaderStats();
		long blocks = storeSize.getBlocksInStore() + lBlocks;
		long blockBytes = storeSize.getBlockBytesInStore() + lBlockBytes;
		if (LOG.isDebugEnabled())
		{
			LOG.debug(STRINGS[89] + storeSize.getBlocksInStore() + STRINGS[88] + blocks + STRINGS[91] + storeSize.getBlockBytesInStore() + STRINGS[88] + blockBytes
				+ "");
		}

		try
		{
			PreparedStatement statement = connection.prepareStatement(UPDATE_STATS_SQL);

			try
			{
				statement.setLong(1, blocks);
				statement.setLong(2, blockBytes);

				executeUpdatePS(statement);

			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, SAVE_STATS_FAILED);
		}

	}

	/**
	 * Closes the store, then returns File.delete's result, which is false rather than an exception
	 * when the file cannot be removed.
	 */
	@Override
	public boolean destroy() throws BlockStoreException
	{
		close();

		return file.delete();
	}

	/**
	 * Times the query only when trace logging is on and a timer name is given, logging the name,
	 * STRINGS[118] and the elapsed milliseconds; otherwise it just executes. The result set
	 * belongs to the caller.
	 */
	private synchronized ResultSet executeQueryPS(PreparedStatement statement, String timerName) throws SQLException
	{

		ResultSet result = null;

		if (LOG.isTraceEnabled() && timerName != null)
		{

			StopWatch watch = new StopWatch();

			watch.start();

			result = statement.executeQuery();

			watch.stop();

			StringBuilder buff = new StringBuilder(timerName);
			buff.append(STRINGS[118]).append(watch.getTime());

			LOG.trace(buff.toString());
		}
		else
		{
			result = statement.executeQuery();
		}

		return result;
	}

	/**
	 * Untimed form: passes a null name, so even with trace logging the timing branch is skipped.
	 */
	private ResultSet executeQueryPS(PreparedStatement statement) throws SQLException
	{
		return executeQueryPS(statement, null);
	}

	/**
	 * Same timing rule as executeQueryPS, for statements whose result is not read.
	 */
	private synchronized void executePS(PreparedStatement statement, String timerName) throws SQLException
	{
		if (LOG.isTraceEnabled() && timerName != null)
		{
			StopWatch watch = new StopWatch();

			watch.start();

			statement.execute();

			watch.stop();

			StringBuilder buff = new StringBuilder(timerName);
			buff.append(STRINGS[118]).append(watch.getTime());

			LOG.trace(buff.toString());
		}
		else
		{
			statement.execute();
		}
	}

	private void executePS(PreparedStatement statement) throws SQLException
	{
		executePS(statement, null);
	}

	/**
	 * Same timing rule; returns the affected-row count in both branches.
	 */
	private synchronized int executeUpdatePS(PreparedStatement statement, String timerName) throws SQLException
	{
		if (LOG.isTraceEnabled() && timerName != null)
		{
			StopWatch watch = new StopWatch();

			watch.start();

			int rows = statement.executeUpdate();

			watch.stop();

			StringBuilder buff = new StringBuilder(timerName);
			buff.append(STRINGS[118]).append(watch.getTime());

			LOG.trace(buff.toString());

			return rows;
		}

		return statement.executeUpdate();
	}

	private int executeUpdatePS(PreparedStatement statement) throws SQLException
	{
		return executeUpdatePS(statement, null);
	}

	/**
	 * Runs a fixed statement on a short-lived Statement that is closed in the finally; a failure
	 * carries STRINGS[86] as the message argument.
	 */
	private synchronized void setTempTableTypeMemory() throws BlockStoreException
	{
		try
		{
			Statement statement = connection.createStatement();

			try
			{
				statement.execute(STRINGS[85]);
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, SET_TEMP_TYPE_FAILED, STRINGS[86]);
		}
	}

	/**
	 * deleteRecoveryPoint calls this under its write lock, before beginTransaction and before any
	 * temporary table is created; a failure carries STRINGS[55] as the message argument.
	 */
	private synchronized void setTempTableTypeFile() throws BlockStoreException
	{
		try
		{
			Statement statement = connection.createStatement();

			try
			{
				statement.execute(STRINGS[56]);
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, SET_TEMP_TYPE_FAILED, STRINGS[55]);
		}
	}

	/**
	 * Returns the first column of the first FREE_LIST_SQL row, closing result and statement in the
	 * finally; deleteRecoveryPoint logs it with getPageCount and getPageSize before and after a
	 * delete at debug level.
	 */
	@Override
	public synchronized long getFreeListCount() throws BlockStoreException
	{
		long retVal = 0;

		try
		{
			Statement statement = connection.createStatement();

			ResultSet result = statement.executeQuery(FREE_LIST_SQL);

			try
			{
				result.next();
				retVal = result.getLong(1);
			}
			finally
			{
				result.close();
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, FREE_LIST_FAILED);
		}

		return retVal;
	}

	/**
	 * Same single-value pattern as getFreeListCount, over PAGE_COUNT_SQL.
	 */
	@Override
	public synchronized long getPageCount() throws BlockStoreException
	{
		long retVal = 0;

		try
		{
			Statement statement = connection.createStatement();

			ResultSet result = statement.executeQuery(PAGE_COUNT_SQL);

			try
			{
				result.next();
				retVal = result.getLong(1);
			}
			finally
			{
				result.close();
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, PAGE_COUNT_FAILED);
		}

		return retVal;
	}

	/**
	 * Same pattern over MAX_PAGE_COUNT_SQL plus a debug log of the value; createDB and loadDB call
	 * it only for that log.
	 */
	public synchronized long getMaxPageCount() throws BlockStoreException
	{
		long retVal = 0;

		try
		{
			Statement statement = connection.createStatement();

			ResultSet result = statement.executeQuery(MAX_PAGE_COUNT_SQL);

			try
			{
				result.next();
				retVal = result.getLong(1);
			}
			finally
			{
				result.close();
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, MAX_PAGE_COUNT_FAILED);
		}

		if (LOG.isDebugEnabled())
		{
			LOG.debug(STRINGS[13] + retVal);
		}

		return retVal;
	}

	/**
	 * Queries PAGE_SIZE_SQL instead of returning the pageSize field, which is 0 for stores built
	 * with the two-argument constructor.
	 */
	@Override
	public synchronized long getPageSize() throws BlockStoreException
	{
		long retVal = 0;

		try
		{
			Statement statement = connection.createStatement();

			ResultSet result = statement.executeQuery(PAGE_SIZE_SQL);

			try
			{
				result.next();
				retVal = result.getLong(1);
			}
			finally
			{
				result.close();
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, STORE_PAGE_SIZE_FAILED);
		}

		if (LOG.isDebugEnabled())
		{
			LOG.debug(STRINGS[50] + retVal);
		}

		return retVal;
	}

	/**
	 * Creates the per-pass work table for deleteBlocksInSteps; its text joins STRINGS pieces, the
	 * table name and the three column names, with block number and recovery point ID named again
	 * after STRINGS[124]. A failure carries the table name as argument.
	 */
	private synchronized void createToDeleteTempTable(String tempName) throws BlockStoreException
	{
		try
		{

			PreparedStatement statement = connection.prepareStatement(STRINGS[53] + tempName + "" + STRINGS[123] + BLOCK_NUM_COLUMN + STRINGS[126] + RP_ID_COLUMN
				+ STRINGS[126] + EXTENT_COLUMN + STRINGS[126] + STRINGS[124] + BLOCK_NUM_COLUMN + STRINGS[127] + RP_ID_COLUMN + STRINGS[125]);

			try
			{
				statement.executeUpdate();
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, CREATE_TEMP_TABLE_FAILED, tempName);
		}
	}

	/**
	 * Creates the candidate block-number table that stage 1 fills row by row and stage 3 fills
	 * with one statement; deleteBlocksInRangeAndList then refers to it by name.
	 */
	private synchronized void createBlockNumTempTable(String tempName) throws BlockStoreException
	{
		try
		{
			PreparedStatement statement = connection.prepareStatement(STRINGS[53] + tempName + STRINGS[52] + STRINGS[54]);

			try
			{
				statement.executeUpdate();
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, CREATE_TEMP_TABLE_FAILED, tempName);
		}
	}

	/**
	 * Binds the block number as the only parameter and runs the caller's reusable insert; the
	 * caller owns and closes the statement.
	 */
	private synchronized void insertUnAllocatedBlockInTempTable(PreparedStatement statement, long blockNum) throws BlockStoreException
	{
		try
		{
			statement.setLong(1, blockNum);

			statement.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, INSERT_TEMP_FAILED);
		}
	}

	/**
	 * Drops by name; each deletion stage calls it from a finally block so its temporary table is
	 * removed whether or not the stage succeeded.
	 */
	private synchronized void dropTempTable(String tempName) throws BlockStoreException
	{
		try
		{
			PreparedStatement statement = connection.prepareStatement(STRINGS[87] + tempName);

			try
			{
				statement.executeUpdate();
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, DROP_TEMP_FAILED);
		}
	}

	/**
	 * Empties the work table between passes of deleteBlocksInSteps, timed under the STRINGS[4]
	 * name when tracing.
	 */
	private void truncateTempTable(String tempName) throws BlockStoreException
	{
		try
		{

			PreparedStatement statement = connection.prepareStatement(STRINGS[3] + tempName);

			try
			{
				executeUpdatePS(statement, STRINGS[4]);
			}
			finally
			{
				statement.close();
			}

		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, TRUNCATE_TEMP_FAILED);
		}
	}

	/**
	 * Prefixes the query with the operation and a space, runs it and joins the rows: rows are
	 * separated by the system property read through STRINGS[122], and each column after the first
	 * is preceded by a fixed separator.
	 */
	private synchronized String doExplainQuery(String operation, String query) throws BlockStoreException
	{
		try
		{
			StringBuilder statement = new StringBuilder(operation);
			statement.append(" ").append(query);

			PreparedStatement explain = connection.prepareStatement(statement.toString());

			ResultSet results = explain.executeQuery();
			int columnCount = results.getMetaData().getColumnCount();
			String lineDelimiter = System.getProperty(STRINGS[122]);

			StringBuilder buffer = new StringBuilder();

			while (results.next())
			{

				if (!results.isFirst())
				{
					buffer.append(lineDelimiter);
				}

				for (int i = 1; i <= columnCount; i++)
				{
					if (i != 1)
					{
						buffer.append("");
					}

					buffer.append(results.getString(i));
				}
			}

			results.close();
			explain.close();
			return buffer.toString();

		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, EXPLAIN_FAILED);
		}

	}

	/**
	 * explainQueryPlan and explainQuery differ only in the operation prefix passed to
	 * doExplainQuery.
	 */
	private String explainQueryPlan(String query) throws BlockStoreException
	{
		return doExplainQuery(STRINGS[84], query);
	}

	private String explainQuery(String query) throws BlockStoreException
	{
		return doExplainQuery(STRINGS[101], query);
	}

	/**
	 * Logs the query text and then the plan from explainQueryPlan. Every caller guards the call
	 * with isDebugEnabled, so at other levels no explain statements run.
	 */
	private void printExplainQueryDebug(String query) throws BlockStoreException
	{
		String plan = explainQueryPlan(query);
		explainQuery(query);

		LOG.debug(STRINGS[82] + query + STRINGS[83]);
		LOG.debug(plan);

		LOG.debug("");
	}

	/**
	 * Deletes blocks in passes using a work table named tempTableName. Each pass runs findSQL,
	 * counts the work table's rows, runs the delete against it and reports both numbers to the
	 * listener; a pass that deletes nothing ends the loop, otherwise the mark statement and, when
	 * given, expandsRangeSQL run and the table is truncated for the next pass. Returns the total
	 * deleted.
	 */
	private long deleteBlocksInSteps(String tempTableName, String findSQL, String expandsRangeSQL, BlockStoreSignal signal, DeleteProgressListener listener)
		throws SQLException, BlockStoreException, InterruptedException
	{
		if (signal != null)
		{
			signal.checkInterrupt();
		}

		PreparedStatement findOldBlockNumsStatement = null;
		PreparedStatement countDeletedBlocksStatement = null;
		PreparedStatement expandRangeStatement = null;
		PreparedStatement deleteBlocksStatement = null;
		PreparedStatement markDeletedStatement = null;

		StopWatch watch = null;

		if (LOG.isDebugEnabled())
		{
			watch = new StopWatch();
		}

		long totalDeleteBlocks = 0l;
		long deleteCount;
		long foundCount = 0l;
		long foundCountTotal = 0l;

		long steps = 0l;

		// Created before the try, so if creation fails there is nothing to drop; from here on the
		// finally drops the table and closes each prepared statement.
		createToDeleteTempTable(tempTableName);

		try
		{
			if (LOG.isDebugEnabled())
			{
				printExplainQueryDebug(findSQL);
			}

			findOldBlockNumsStatement = connection.prepareStatement(findSQL);

			// Count, delete and mark statements are all built around the work table name; callers
			// append the recovery point ID to that name, so deletes of different points use
			// separate tables.
			String countSQL = STRINGS[61] + tempTableName;

			if (LOG.isDebugEnabled())
			{
				printExplainQueryDebug(countSQL);
			}

			countDeletedBlocksStatement = connection.prepareStatement(countSQL);

			if (expandsRangeSQL != null)
			{
				if (LOG.isDebugEnabled())
				{
					printExplainQueryDebug(expandsRangeSQL);
				}

				expandRangeStatement = connection.prepareStatement(expandsRangeSQL);
			}

			String deleteOldBlockSQL = STRINGS[64] + tempTableName + "";

			if (LOG.isDebugEnabled())
			{
				printExplainQueryDebug(deleteOldBlockSQL);
			}

			deleteBlocksStatement = connection.prepareStatement(deleteOldBlockSQL);

			String markDeletedSQL = STRINGS[66] + tempTableName + STRINGS[58] + STRINGS[73] + tempTableName + STRINGS[67]
				+ STRINGS[63] + tempTableName + STRINGS[69] + "";

			if (LOG.isDebugEnabled())
			{
				printExplainQueryDebug(markDeletedSQL);
			}

			markDeletedStatement = connection.prepareStatement(markDeletedSQL);

			// The watch starts only after all statements are prepared, so the per-pass average
			// logged at the end excludes preparation and explain output.
			if (watch != null)
			{
				watch.start();
			}

			while (true)
			{

				// Checked at the top of each pass, so cancellation stops between passes; the work
				// of earlier passes is inside deleteRecoveryPoint's transaction, which then rolls
				// back.
				if (signal != null)
				{
					signal.checkInterrupt();
				}

				steps++;

				executePS(findOldBlockNumsStatement, STRINGS[74]);

				ResultSet rs = executeQueryPS(countDeletedBlocksStatement, STRINGS[65]);

				try
				{
					// foundCount is the size of this pass's work table, not the number deleted;
					// the listener receives both.
					foundCount = rs.getLong(1);
				}
				finally
				{
					rs.close();
				}

				foundCountTotal += foundCount;

				if (LOG.isDebugEnabled())
				{
					LOG.debug(STRINGS[57] + foundCount);
				}

				executeUpdatePS(deleteBlocksStatement, STRINGS[68]);

				// Taken from getUpdateCount on the statement just executed.
				deleteCount = deleteBlocksStatement.getUpdateCount();

				totalDeleteBlocks += deleteCount;

				if (LOG.isDebugEnabled())
				{
					LOG.debug(STRINGS[59] + deleteCount);
				}

				if (listener != null)
				{
					listener.deletedBlocks(deleteCount, foundCount);
				}

				// Only a pass that deletes zero rows ends the loop. Example: passes deleting 500,
				// 500 and 200 rows are followed by a fourth that deletes 0, leaving steps at 4 and
				// the total at 1200.
				if (deleteCount == 0)
				{
					if (watch != null)
					{
						watch.stop();
					}

					// steps is at least 1 here, so the average, elapsed milliseconds divided by
					// passes, never divides by zero.
					if (LOG.isDebugEnabled() && watch != null && steps != 0)
					{
						LOG.debug(STRINGS[60] + (watch.getTime() / steps));
					}

					break;
				}
				else
				{
					// Marking and range expansion run only after a pass that deleted something,
					// and the truncate makes the next findSQL start from an empty work table.
					executeUpdatePS(markDeletedStatement, STRINGS[72]);

					if (LOG.isDebugEnabled())
					{
						LOG.debug(STRINGS[70] + markDeletedStatement.getUpdateCount());
					}

					if (expandRangeStatement != null)
					{
						executeUpdatePS(expandRangeStatement, STRINGS[62]);

						if (LOG.isDebugEnabled())
						{
							LOG.debug(STRINGS[71] + expandRangeStatement.getUpdateCount());
						}

					}

					truncateTempTable(tempTableName);
				}
			}

		}
		finally
		{
			if (tempTableName != null)
			{
				dropTempTable(tempTableName);
			}

			if (findOldBlockNumsStatement != null)
			{
				findOldBlockNumsStatement.close();
			}

			if (countDeletedBlocksStatement != null)
			{
				countDeletedBlocksStatement.close();
			}

			if (expandRangeStatement != null)
			{
				expandRangeStatement.close();
			}

			if (deleteBlocksStatement != null)
			{
				deleteBlocksStatement.close();
			}

			if (markDeletedStatement != null)
			{
				markDeletedStatement.close();
			}
		}

		// Reached only when the loop ends normally; an exception skips this base-class tally.
		deletedBlocks(totalDeleteBlocks, foundCountTotal);

		return totalDeleteBlocks;
	}

	// deletes the blocks whose numbers are listed in the given temp table
	private long deleteBlocksInRangeAndList(long doomedID, long olderID, long newerID, String blocIDTempTableName, BlockStoreSignal signal,
		DeleteProgressListener listener) throws SQLException, BlockStoreException, InterruptedException
	{

		// Work table name is STRINGS[113] plus the doomed ID, so stages 1 and 3, which both call
		// this, reuse the name in turn; each run drops it in deleteBlocksInSteps' finally before
		// the next begins.
		String doomedTempTableName = STRINGS[113] + doomedID;

		// The find statement combines the work table, the three column names, the older and newer
		// neighbour IDs, the candidate table name and, last, BATCH_SIZE.
		String createDoomedTempTableSQL = STRINGS[10] + doomedTempTableName + STRINGS[92]
			+ STRINGS[98] + BLOCK_NUM_COLUMN + STRINGS[98] + RP_ID_COLUMN + STRINGS[98] + EXTENT_COLUMN + STRINGS[94]
			+ STRINGS[100] + olderID + STRINGS[93] + newerID + STRINGS[110] + STRINGS[115]
			+ blocIDTempTableName + STRINGS[112] + BATCH_SIZE;

		// The statement passed as expandsRangeSQL begins with the prefix truncateTempTable uses,
		// applied to the candidate table and qualified by the work table, so each productive pass
		// also acts on the candidate list.
		return deleteBlocksInSteps(doomedTempTableName, createDoomedTempTableSQL, STRINGS[3] + blocIDTempTableName + STRINGS[111] + STRINGS[114]
			+ doomedTempTableName + "", signal, listener);
	}

	/**
	 * Compares the two recovery points' block bitmaps and inserts into the candidate table each
	 * block number allocated in the doomed point but not in the newer one, returning how many were
	 * inserted. Only numbers below the smaller block count are scanned; blocks past the newer
	 * point's end are left to stage 2.
	 */
	private long buildUnAllocatedBlocksTempTable(long doomedRPID, RecoveryPoint2 doomedRP, RecoveryPoint2 newerRP, String blocIDTempTableName, BlockStoreSignal signal)
		throws BlockStoreException, InterruptedException
	{

		if (signal != null)
		{
			signal.checkInterrupt();
		}

		long blockNum = 0;
		long totalsaved = 0;
		long total2delete;

		StopWatch buildWatch = null;
		StopWatch writeWatch = null;

		PreparedStatement insertDoomedBlockNumsStatement = null;

		try
		{
			BlockBitmap doomedRPBitmap = bitmapFactory.readBlockBitmap(doomedRP);
			BlockBitmap newerRPBitmap = bitmapFactory.readBlockBitmap(newerRP);

			// Example: 1000 and 800 blocks give total2delete 800, so blocks 0 to 799 are scanned.
			total2delete = Math.min(doomedRP.getTotalBlockCount(), newerRP.getTotalBlockCount());
			blockNum = 0;
			totalsaved = 0;

			if (LOG.isDebugEnabled())
			{
				buildWatch = new StopWatch();
				writeWatch = new StopWatch();

				buildWatch.start();
				buildWatch.suspend();

				writeWatch.start();
				writeWatch.suspend();
			}

			try
			{
				insertDoomedBlockNumsStatement = connection.prepareStatement(STRINGS[10] + blocIDTempTableName + STRINGS[9]);
			}
			catch (SQLException e)
			{
				throw new BlockStoreException(e, TEMP_STATEMENT_FAILED);
			}

			if (LOG.isDebugEnabled())
			{
				LOG.debug(STRINGS[6]);
			}

			while (blockNum < total2delete)
			 {
				if (signal != null)
				{
					signal.checkInterrupt();
				}

				if (LOG.isDebugEnabled())
				{
					if (buildWatch != null)
					{
						buildWatch.resume();
					}
				}

				// find the next block allocated in the doomed recovery point but not in the newer one
				while (blockNum < total2delete && (!doomedRPBitmap.isAllocated(blockNum) || newerRPBitmap.isAllocated(blockNum)))
				 {
					// The two inner loops alternate until a stopping block is found. Example:
					// doomed allocated at 0, 2 and 5, newer at 1 and 5, over 6 blocks: 0 and 2 are
					// inserted; from 3 the first loop reaches 5, the second moves past 5 to 6, and
					// the outer loop breaks.
					while (blockNum < total2delete && !doomedRPBitmap.isAllocated(blockNum))
					{
						blockNum++;
					}

					while (blockNum < total2delete && newerRPBitmap.isAllocated(blockNum))
					{
						blockNum++;
					}
				}

				if (LOG.isDebugEnabled())
				{
					if (buildWatch != null)
					{
						buildWatch.suspend();
					}
				}

				// Reaching the limit ends the scan without inserting.
				if (blockNum >= total2delete)
				{
					break;
				}

				if (LOG.isDebugEnabled())
				{
					if (writeWatch != null)
					{
						writeWatch.resume();
					}
				}

				// save the allocated block in the temp blocks table
				insertUnAllocatedBlockInTempTable(insertDoomedBlockNumsStatement, blockNum);

				if (LOG.isDebugEnabled())
				{
					if (writeWatch != null)
					{
						writeWatch.suspend();
					}
				}

				// Step past the block just saved so the next search does not find it again.
				blockNum++;
				totalsaved++;

			}

			if (LOG.isDebugEnabled())
			{
				if (buildWatch != null && writeWatch != null)
				{
					LOG.debug(STRINGS[5]);
					LOG.debug(STRINGS[11] + buildWatch.getTime());
					LOG.debug(STRINGS[8] + writeWatch.getTime());

					LOG.debug(STRINGS[7] + totalsaved);
				}
			}
		}
		catch (FsException e)
		{
			// Bitmap read failures are reported as a failure to delete the whole recovery point,
			// with its ID.
			throw new BlockStoreException(e, DELETE_RP_FAILED, doomedRPID);
		}
		catch (IOException e)
		{
			throw new BlockStoreException(e, DELETE_RP_FAILED, doomedRPID);
		}
		finally
		{
			if (insertDoomedBlockNumsStatement != null)
			{
				try
				{
					insertDoomedBlockNumsStatement.close();
				}
				catch (SQLException e)
				{
					throw new BlockStoreException(e, TEMP_STATEMENT_FAILED);
				}
			}
		}

		return totalsaved;
	}

	/**
	 * Stage reported as DELETE_UNALLOCATED_FAILED: builds the candidate table named STRINGS[1]
	 * plus the ID from the bitmaps, deletes only if at least one candidate was found, and drops
	 * the table in any case.
	 */
	private long deleteRecoveryPointStage1(long recoveryPointID, long olderID, long newerID, RecoveryPoint2 recoveryPoint, RecoveryPoint2 newerRecoveryPoint,
		BlockStoreSignal signal, DeleteProgressListener listener) throws BlockStoreException, InterruptedException
	{

		long totalDeleted = 0l;

		if (signal != null)
		{
			signal.checkInterrupt();
		}

		if (listener != null)
		{
			listener.startedUnallocated();
		}

		ExtentTree unAllocTree = new ExtentTree(0, recoveryPoint.getTotalBlockCount());

		// create empty temp table for block nums
		String tempTableName = STRINGS[1] + recoveryPointID;

		createBlockNumTempTable(tempTableName);

		try
		{
			// A zero count skips deleteBlocksInRangeAndList entirely, so no work table is created.
			long blocksTocheck = buildUnAllocatedBlocksTempTable(recoveryPointID, recoveryPoint, newerRecoveryPoint, tempTableName, signal);

			if (blocksTocheck > 0)
			{

				// delete the collected blocks in batches until none are left
				try
				{
					totalDeleted = deleteBlocksInRangeAndList(recoveryPointID, olderID, newerID, tempTableName, signal, listener);
				}
				catch (SQLException e)
				{
					throw new BlockStoreException(e, DELETE_UNALLOCATED_FAILED);
				}
			}
		}
		finally
		{
			dropTempTable(tempTableName);
		}

		if (LOG.isDebugEnabled())
		{
			LOG.debug(STRINGS[0]);
		}

		// Start and finish listener calls pair up only on success; an exception skips
		// finishedUnallocated.
		if (listener != null)
		{
			listener.finishedUnallocated();
		}

		return totalDeleted;
	}

	/**
	 * Stage reported as DELETE_RESIZED_FAILED, acting only when the newer point has fewer blocks.
	 * Example: doomed 1000 and newer 800 runs a find built with 800; 800 and 800, or a larger
	 * newer point, go straight to the listener calls and return 0. No expand statement is used.
	 */
	private long deleteRecoveryPointStage2(long doomedID, long olderID, long newerID, long doomedBlockCount, long newerBlockCount, BlockStoreSignal signal,
		DeleteProgressListener listener) throws BlockStoreException, InterruptedException
	{
		long totalDeleted = 0l;

		if (listener != null)
		{
			listener.startedResized();
		}

		// delete blocks past the end of the newer recovery point when it is smaller
		if (newerBlockCount < doomedBlockCount)
		{
			// Work table name is STRINGS[96] plus the doomed ID, distinct from the stage 1 and 3
			// names.
			String expandRangeTempTableName = STRINGS[96] + doomedID;

			String doomedRangeTempTableSQL = STRINGS[10] + expandRangeTempTableName + STRINGS[92]
				+ STRINGS[98] + BLOCK_NUM_COLUMN + STRINGS[98] + RP_ID_COLUMN + STRINGS[98] + EXTENT_COLUMN + STRINGS[94]
				+ STRINGS[100] + olderID + STRINGS[93] + newerID + STRINGS[97]
				+ newerBlockCount + STRINGS[95] + BATCH_SIZE;

			try
			{
				totalDeleted = deleteBlocksInSteps(expandRangeTempTableName, doomedRangeTempTableSQL, null, signal, listener);

				if (LOG.isDebugEnabled())
				{
					LOG.debug(STRINGS[99]);
				}
			}
			catch (SQLException e)
			{
				throw new BlockStoreException(e, DELETE_RESIZED_FAILED);
			}
		}

		if (listener != null)
		{
			listener.finishedResized();
		}

		return totalDeleted;
	}

	/**
	 * Stage reported as DELETE_OVERWRITTEN_FAILED: one statement built from STRINGS[10], the table
	 * name, STRINGS[107] and the newer ID fills the candidate table, then
	 * deleteBlocksInRangeAndList deletes in passes as in stage 1.
	 */
	private long deleteRecoveryPointStage3(long doomedID, long olderID, long newerID, BlockStoreSignal signal, DeleteProgressListener listener)
		throws BlockStoreException, InterruptedException
	{
		long totalDeleted = 0l;

		if (listener != null)
		{
			listener.startedOverwritten();
		}

		// create empty temp table for block nums
		String tempTableName = STRINGS[109] + doomedID;

		// Creation sits inside the try, so the finally drops the table if any later step fails.
		try
		{

			createBlockNumTempTable(tempTableName);

			String overwrittenBlocksQuery = STRINGS[10] + tempTableName + STRINGS[107] + newerID;

			if (LOG.isDebugEnabled())
			{
				printExplainQueryDebug(overwrittenBlocksQuery);
			}

			PreparedStatement overwrittenBlocksStatement = connection.prepareStatement(overwrittenBlocksQuery);

			executePS(overwrittenBlocksStatement, STRINGS[108]);

			overwrittenBlocksStatement.close();

			totalDeleted = deleteBlocksInRangeAndList(doomedID, olderID, newerID, tempTableName, signal, listener);
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, DELETE_OVERWRITTEN_FAILED);
		}

		finally
		{
			dropTempTable(tempTableName);
		}

		if (listener != null)
		{
			listener.finishedOverwritten();
		}

		return totalDeleted;
	}

	private static final String REMOVE_OLD_RP_SQL = STRINGS[81];

	/**
	 * Deletes the recovery point's row, binding the ID as the only parameter; deleteRecoveryPoint
	 * calls it inside its transaction after all three block stages.
	 */
	private synchronized void removeRecoveryPointFromRPS(long recoveryPointID) throws BlockStoreException
	{
		try
		{
			PreparedStatement statement = connection.prepareStatement(REMOVE_OLD_RP_SQL);

			try
			{
				statement.setLong(1, recoveryPointID);
				statement.executeUpdate();
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, DELETE_RP_ROW_FAILED, recoveryPointID);
		}
	}

	private static final String REMOVE_OLD_ALLOC_EXTENTS_SQL = STRINGS[106];

	/**
	 * Same pattern for that recovery point's allocation extent rows.
	 */
	private synchronized void removeAllocationExtents(long recoveryPointID) throws BlockStoreException
	{
		try
		{
			PreparedStatement statement = connection.prepareStatement(REMOVE_OLD_ALLOC_EXTENTS_SQL);

			try
			{
				statement.setLong(1, recoveryPointID);
				statement.executeUpdate();
			}
			finally
			{
				statement.close();
			}
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, DELETE_EXTENTS_FAILED, recoveryPointID);
		}
	}

	/**
	 * Deletes a recovery point: under that point's write lock and inside one transaction it checks
	 * the ID, runs the three block stages against the older and newer neighbours, then removes the
	 * point's row and extents. Changes commit only if every step finishes; any exception,
	 * including InterruptedException from the signal, rolls back, and the listener is told which
	 * happened.
	 */
	@Override
	public void deleteRecoveryPoint(long recoveryPointID, Cipher cipher, BlockStoreSignal signal, DeleteProgressListener listener) throws BlockStoreException,
		InterruptedException
	{
		// A negative ID fails before any lock or transaction is taken.
		if (recoveryPointID < 0)
		{
			throw new IllegalArgumentException(STRINGS[44]);
		}

		if (signal != null)
		{
			signal.checkInterrupt();
		}

		long totalDeleted = 0l;

		StopWatch totalDeleteWatch = new StopWatch();
		totalDeleteWatch.start();

		if (LOG.isDebugEnabled())
		{
			LOG.debug(STRINGS[34] + getPageCount() + STRINGS[47] + getPageSize() + STRINGS[35] + getFreeListCount() + "");
		}

		// The lock is per recovery point and taken before the transaction; the outer finally
		// releases it after commit or rollback.
		Lock writeLock = getRecoveryPointRWLock(recoveryPointID).writeLock();

		writeLock.lock();

		try
		{
			setTempTableTypeFile();

			beginTransaction();

			// Set true only as the last step of the try, so any exception leaves it false and the
			// finally rolls back.
			boolean committed = false;

			if (listener != null)
			{
				listener.startedDelete();
			}

			try
			{

				// the newest recovery point cannot be deleted
				long newestID = getNewestRecoveryPointID();

				// Example: with newest ID 7, deleting 7 is refused, 9 is invalid and 3 goes ahead;
				// a negative newest ID makes every request invalid.
				if (recoveryPointID == newestID)
				{
					throw new BlockStoreException(NEWEST_DELETE_DENIED);
				}
				else if (recoveryPointID > newestID || newestID < 0)
				{
					throw new BlockStoreException(INVALID_RP_ID, recoveryPointID);
				}

				// Both neighbours are resolved once here and passed into every stage.
				long olderID = getOlderRecoveryPointID(recoveryPointID);
				long newerID = getNewerRecoveryPointID(recoveryPointID);

				if (LOG.isDebugEnabled())
				{
					LOG.debug(STRINGS[33] + recoveryPointID + STRINGS[46] + olderID + STRINGS[41]
						+ newerID + "");
				}

				{
					long doomedBlockCount = 0;
					long newerBlockCount = 0;

					{
						// Both recovery points stay open only for stage 1, which reads their
						// bitmaps; their block counts are copied out first so stage 2 can use them
						// after both are closed.
						RecoveryPoint2 doomedRP = openRecoveryPoint(recoveryPointID, cipher);
						try
						{
							{
								// Opened with the same cipher; the nested finally blocks close the
								// newer point before the doomed one.
								RecoveryPoint2 newerRP = openRecoveryPoint(newerID, cipher);

								try
								{
									doomedBlockCount = doomedRP.getTotalBlockCount();
									newerBlockCount = newerRP.getTotalBlockCount();

									totalDeleted += deleteRecoveryPointStage1(recoveryPointID, olderID, newerID, doomedRP, newerRP, signal, listener);
								}
								finally
								{
									newerRP.close();
									newerRP = null;
								}
							}
						}
						finally
						{
							doomedRP.close();
							doomedRP = null;
						}
					}

					totalDeleted += deleteRecoveryPointStage2(recoveryPointID, olderID, newerID, doomedBlockCount, newerBlockCount, signal, listener);

					totalDeleted += deleteRecoveryPointStage3(recoveryPointID, olderID, newerID, signal, listener);
				}

				// Row and extent removal follow the block stages within the same transaction, so a
				// failed stage rolls them back with everything else.
				removeRecoveryPointFromRPS(recoveryPointID);

				// delete allocated extents for recovery point
				removeAllocationExtents(recoveryPointID);

				totalDeleteWatch.stop();

				if (LOG.isDebugEnabled())
				{
					LOG
						.debug(STRINGS[36] + recoveryPointID + STRINGS[40] + (totalDeleteWatch.getTime() / 1000) + STRINGS[37] + STRINGS[43]
							+ totalDeleted + STRINGS[32]);

					LOG.debug(STRINGS[34] + getPageCount() + STRINGS[47] + getPageSize() + STRINGS[35] + getFreeListCount() + "");
				}

				committed = true;

			}
			finally
			{
				if (committed)
				{
					if (LOG.isDebugEnabled())
					{
						LOG.debug(STRINGS[38]);
					}

					// finishedDelete below receives the same flag that chose between commit and
					// rollback.
					commitChanges();

					if (LOG.isDebugEnabled())
					{
						LOG.debug(STRINGS[39]);
					}
				}
				else
				{
					if (LOG.isDebugEnabled())
					{
						LOG.debug(STRINGS[45]);
					}

					rollbackChanges();

					if (LOG.isDebugEnabled())
					{
						LOG.debug(STRINGS[42]);
					}
				}

				if (listener != null)
				{
					listener.finishedDelete(committed);
				}
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Returns a task whose statement and query run when the anonymous object is constructed, with
	 * pagesToVacuum spliced into the query text. Each continueVacuum call advances one row and
	 * returns false once rows run out; close closes the statement.
	 */
	@Override
	public VacuumTask2 startVacuum(final int pagesToVacuum) throws BlockStoreException
	{
		// Zero or negative page counts are rejected before any statement is created.
		if (pagesToVacuum <= 0)
		{
			throw new IllegalArgumentException(STRINGS[121]);
		}

		try
		{
			return new VacuumTask2()
			{
				// Field initialisers of the anonymous class run during construction, so an
				// SQLException here is caught by the outer catch below.
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("" + pagesToVacuum + "");

				@Override
				public boolean continueVacuum() throws BlockStoreException
				{
					try
					{
						return resultSet.next();
					}
					catch (SQLException e)
					{
						throw new BlockStoreException(e, "");
					}
				}

				@Override
				public void close() throws BlockStoreException
				{
					try
					{
						// Under JDBC rules, closing the statement also closes its result set.
						statement.close();
					}
					catch (SQLException e)
					{
						throw new BlockStoreException(e, "");
					}
				}

			};
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new BlockStoreException(e, STRINGS[120]);
		}
	}

	private static final String SYNC_PRAGMA = STRINGS[105];

	private static final String ENABLE_AUTO_VACUUM = STRINGS[80];

	private static final String ENABLE_INCREMENTAL_VACUUM = STRINGS[79];

	private static final String USE_MEMORY_TEMP_STORE = STRINGS[76];

	private static final String VACUUM_MODE_PRAGMA = STRINGS[77];

	private static final String PAGE_SIZE_PRAGMA = STRINGS[78];

	private static final String VACUUM_MODE_SQL = STRINGS[116];

	private static final String PAGE_COUNT_SQL = STRINGS[49];

	private static final String PAGE_SIZE_SQL = STRINGS[51];

	private static final String MAX_PAGE_COUNT_SQL = STRINGS[12];

	private static final String FREE_LIST_SQL = STRINGS[117];

	private static final String READ_ALL_BLOCK_SUMS_SQL = STRINGS[48];

	/**
	 * Returns the open result set for the given recovery point; nothing is closed here, so
	 * releasing the result set and its statement falls to the caller.
	 */
	@Override
	protected ResultSet readAllBlockSums(long recoveryPointID) throws BlockStoreException
	{
		try
		{
			PreparedStatement statement = connection.prepareStatement(READ_ALL_BLOCK_SUMS_SQL);

			statement.setLong(1, recoveryPointID);
			return statement.executeQuery();
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, READ_BLOCK_SUMS_FAILED, recoveryPointID);
		}
	}

	/**
	 * Hands the open statement and result set to an AllocationExtentCursor with the recovery point
	 * ID; nothing is closed here.
	 */
	@Override
	protected AllocationExtentCursor readAllocationExtents(long recoveryPointID) throws BlockStoreException
	{
		try
		{
			PreparedStatement statement = connection.prepareStatement(READ_ALLOCATION_SQL);
			statement.setLong(1, recoveryPointID);

			ResultSet cursor = statement.executeQuery();

			return new AllocationExtentCursor(recoveryPointID, statement, cursor);
		}
		catch (SQLException e)
		{
			throw new BlockStoreException(e, READ_BLOCK_SUMS_FAILED, recoveryPointID);
		}
	}
}
