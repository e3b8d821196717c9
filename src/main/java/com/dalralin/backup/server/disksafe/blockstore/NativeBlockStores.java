/*
 * Concrete store that builds a SQLite-style JDBC URL from the database path and exposes two
 * factories. Both factories construct the store, call initialize, and then run either createDB for
 * a new store or loadDB for an existing one. If that second step throws, the store is closed
 * before the exception propagates, so a caller only ever receives a store that was set up fully.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;

public class NativeBlockStores extends SqliteBlockStore {
	/*
	 * Attempts to create a new blockstore.
	 */
	public static NativeBlockStores createR1DBNativeBlockStore (final File file, int pageSize, SqliteBlockStore.VacuumMode vacuumMode, String deviceUID, int blockSize, EncryptionType encryption, BlockBitmapFactory bitmapFactory) throws BlockStoreException {
		final NativeBlockStores ret = new NativeBlockStores(file, pageSize, vacuumMode, bitmapFactory);
		ret.initialize();
		boolean created = false;
		try {
			ret.createDB(deviceUID, blockSize, encryption);
			created = true;
		} finally {
			// Reached on failure only, so the exception from createDB still propagates after the
			// close.
			if (!created)
				ret.close();
		}
		return ret;
	}

	/*
	 * Attempts to open an existing blockstore.
	 */
	public static NativeBlockStores openR1DBNativeBlockStore(File file, BlockBitmapFactory bitmapFactory) throws BlockStoreException {
		final NativeBlockStores ret = new NativeBlockStores(file, bitmapFactory);
		ret.initialize();
		boolean loaded = false;
		try {
			ret.loadDB();
			loaded = true;
		} finally {
			if (!loaded)
				ret.close();
		}
		return ret;
	}

	/**
	 * Constructors are private, so the two factories are the only way to create an instance.
	 */
	private NativeBlockStores(File databaseFile, int pageSize, SqliteBlockStore.VacuumMode vacuumMode, BlockBitmapFactory bitmapFactory) {
		super(databaseFile, pageSize, vacuumMode, bitmapFactory);
	}

	private NativeBlockStores(File databaseFile, BlockBitmapFactory bitmapFactory) {
		super(databaseFile, bitmapFactory);
	}

	@Override
	public String getEngineName() {
		return ENGINE_NAME;
	}

	@Override
	public String getDriverID() {
		return DRIVER_ID;
	}

	@Override
	protected String getConnectionURL() {
		// The database path is appended unchanged, giving a URL like jdbc:sqlite:/path/to/file.
		return JDBC_URL_PREFIX + databasePath;
	}

	private final String DRIVER_ID = "com.dalralin.r1db.JDBC";
	private final String ENGINE_NAME = "R1DBJDBC";
	private static final String JDBC_URL_PREFIX = "jdbc:sqlite:";
}
