package com.dalralin.backup.server.disksafe.blockstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the shared block store registry, whose stores end at SqliteBlockStore's hidden SQL.
 */
public class BlockStoreRegistryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final BlockStoreRegistry registry = BlockStoreRegistry.getInstance();

	@Test
	public void storeFilesAreOpenedCreatedAndReturnedByRule() throws Exception {
		// The store file is the name plus .db inside the directory, here dev.db.
		BlockStoreKey key = new BlockStoreKey(tmp.getRoot(), "dev");
		File file = BlockStoreRegistry.getFileForBlockStore(key);
		assertEquals(new File(tmp.getRoot(), "dev.db"), file);

		// A missing store is refused without making an empty file.
		try {
			registry.getBlockStore(key);
			fail();
		} catch (BlockStoreException e) {
			assertEquals(BlockStoreRegistry.BLOCK_STORE_DOES_NOT_EXIST, e.getMsgKey());
		}
		assertFalse(file.exists());

		// A new store is made through the served SQLite driver and stops at the hidden SQL; the
		// file it began is removed, so the next backup creates it again.
		try {
			registry.createBlockStoreWithDefaults(key, EncryptionType.NONE, 4096);
			fail();
		} catch (BlockStoreException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
		assertFalse(file.exists());

		// An existing file is opened, and stops at the same hidden SQL.
		assertTrue(file.createNewFile());
		try {
			registry.getBlockStore(key);
			fail();
		} catch (BlockStoreException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}

		// Only a store that was handed out can be given back.
		try {
			// null was never handed out by the registry, so it is refused.
			registry.returnBlockStore(key, null);
			fail();
		} catch (BlockStoreException e) {
			assertEquals(BlockStoreRegistry.BLOCK_STORE_NOT_TAKEN, e.getMsgKey());
		}
	}

	@Test
	public void failedOpensLeaveNoFileOpen() throws Exception {
		// An existing store that cannot be loaded (here at the hidden SQL) is closed again.
		BlockStoreKey key = new BlockStoreKey(tmp.getRoot(), "dev");
		File file = BlockStoreRegistry.getFileForBlockStore(key);
		assertTrue(file.createNewFile());
		try {
			registry.getBlockStore(key);
			fail();
		} catch (BlockStoreException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
		// Lists the open descriptors of this process, a Linux path; none may point at the store
		// file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(file.getCanonicalFile().equals(fd.getCanonicalFile()));
		}
	}

	@Test
	public void seedBackupHasNoChecksums() throws Exception {
		// A null source counts as a seed backup: finished at once, next gives null, and next_block
		// gives Long.MAX_VALUE as its end.
		ChecksumIterator it = new ChecksumIterator(null);
		assertTrue(it.finished());
		assertNull(it.next());
		assertEquals(Long.MAX_VALUE, it.next_block());
		it.close();
	}
}
