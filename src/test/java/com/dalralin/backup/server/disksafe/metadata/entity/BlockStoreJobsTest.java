package com.dalralin.backup.server.disksafe.metadata.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore2;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreKey;
import com.dalralin.backup.server.disksafe.blockstore.BlockStorePool;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.MetaDataManagerImpl;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.BackupType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership.MemberState;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.om.OMTestDatabase;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that reach a device's block store. Its SQL is hidden (empty at run time), so each job
 * must end at SqliteBlockStore's first statement as a BlockStoreException (wrapped where the
 * program wraps it), never earlier. Recovery points and memberships a backup would leave are
 * written straight into the safe's metadata database.
 */
public class BlockStoreJobsTest {
	/**
	 * Each test gets a fresh temporary root, so every test's "ds" directory starts empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final DiskSafeManager manager = DiskSafeManager.getInstance();

	@BeforeClass
	public static void bootDerby() throws Exception {
		// The shared test database is started once for the class, before any safe is created.
		OMTestDatabase.start();
	}

	/** A recovery point with one membership of device "dev1", mounted at /data. */
	private static long seed(File ds, RecoveryPointState rpState, MemberState memberState) throws MetaDataException {
		// This writes rows through its own entity manager, bypassing the open DiskSafeMetaData, so
		// tests reopen the safe before it sees them.
		EntityManager em = MetaDataManagerImpl.getEntityManagerFactory(new File(ds, DiskSafeMetaData.METADATA_DIR)).createEntityManager();
		em.getTransaction().begin();
		// Looked up first so that a second seed on the same safe reuses "dev1" instead of
		// persisting it twice.
		Device dev = em.find(Device.class, "dev1");
		if (dev == null) {
			dev = new Device();
			dev.setUniqueID("dev1");
			dev.setDeviceType(Device.DeviceType.VOLUME);
			dev.setContentType(Device.ContentType.EXT3);
			dev.setEnabled(true);
			em.persist(dev);
		}
		RecoveryPoint rp = new RecoveryPoint();
		rp.setCreatedOnTimestamp(new Date());
		rp.setOsType(RecoveryPoint.OSType.LINUX);
		rp.setState(rpState);
		em.persist(rp);
		// The device size 409600 matches fsp(): 100 blocks of 4096 bytes each.
		em.persist(new RecoveryPointMembership(rp, dev, 409600L, "/dev/sdb1", null, fsp(), memberState));
		em.getTransaction().commit();
		em.close();
		// The id is read after commit, once the point has been persisted.
		return rp.getId();
	}

	private static FileSystemProperties fsp() {
		return new FileSystemProperties(4096, 100L, 50L, Collections.singleton("/data"));
	}

	private DiskSafeMetaData reopen(File ds, DiskSafeMetaData md) throws MetaDataException {
		manager.returnDiskSafe(ds, md);
		return manager.openDiskSafe(ds);
	}

	/**
	 * Walks the cause chain to the first BlockStoreException, which must be present, and checks
	 * that its cause is the SQL failure.
	 */
	private static void assertHiddenSql(Throwable e) {
		while (!(e instanceof BlockStoreException))
			e = e.getCause();
		assertTrue(e.getCause() instanceof SQLException);
	}

	@Test
	public void firstOpenCleansUpInterruptedRecoveryPoints() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		// Both points are seeded before the reopen, so the cleanup that runs at open sees both.
		long backingUp = seed(ds, RecoveryPointState.BACKINGUP, MemberState.INCOMPLETE);
		long deleting = seed(ds, RecoveryPointState.DELETING, MemberState.INCOMPLETE);
		md = reopen(ds, md);
		// No store file: a backup left running loses its member and so itself; a delete is kept
		// as interrupted with its member deleted.
		assertEquals(1, md.getRecoveryPoints().size());
		RecoveryPoint rp = md.getRecoveryPoints().get(0);
		assertEquals(deleting, (long) rp.getId());
		assertEquals(RecoveryPointState.DELETE_INTERRUPTED, rp.getState());
		assertEquals(MemberState.DELETED, rp.getRecoveryPointMemberships().iterator().next().getState());
		// The two ids differ, so the single remaining point proves the backup point was removed.
		assertTrue(backingUp != deleting);

		// With the device's store present, the check asks the store and ends at its hidden SQL.
		assertTrue(new File(ds, "dev1.db").createNewFile());
		// Seeded after the store file exists, so this time the cleanup reaches the store.
		long again = seed(ds, RecoveryPointState.BACKINGUP, MemberState.INCOMPLETE);
		// The safe is returned and reopened by hand, because the open itself is expected to fail.
		manager.returnDiskSafe(ds, md);
		try {
			manager.openDiskSafe(ds);
			fail();
		} catch (MetaDataException e) {
			assertEquals(DiskSafeMetaData.FAILED_TO_CLEAN_UP_RECOVERY_POINT, e.getMsgKey());
			// The first message argument is the id of the point that could not be cleaned up.
			assertEquals(again, e.getVarArgs()[0]);
			assertHiddenSql(e);
		}
		// The failed open leaves the directory as it was: the metadata and the empty store file
		// only.
		assertEquals(new HashSet<String>(Arrays.asList("metadata", "dev1.db")), new HashSet<String>(Arrays.asList(ds.list())));
		manager.destroyDiskSafe(ds);
	}

	@Test
	public void storeJobsEndAtHiddenSql() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		long complete = seed(ds, RecoveryPointState.AVAILABLE, MemberState.COMPLETE);
		File store = new File(ds, "dev1.db");
		// The empty store file must exist before the reopen, so that dev1's jobs open it rather
		// than report it missing.
		assertTrue(store.createNewFile());
		md = reopen(ds, md);

		// Backup of a new device: creating its store fails and leaves no file behind.
		RecoveryPoint rp = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
		try {
			rp.startAddMember("dev2", Device.DeviceType.VOLUME, Device.ContentType.EXT3, 409600L, "/dev/sdc1", null, fsp(),
					BackupType.SEED);
			fail();
		} catch (BlockStoreException e) {
			assertHiddenSql(e);
		}
		// A failed store creation must not leave a dev2.db that a later backup would take for a
		// real store.
		assertTrue(!new File(ds, "dev2.db").exists());
		// Backup of a known device, and the checksums of its previous backup: opening the store.
		try {
			rp.startAddMember("dev1", Device.DeviceType.VOLUME, Device.ContentType.EXT3, 409600L, "/dev/sdb1", null, fsp(),
					BackupType.CHECKSUM);
			fail();
		} catch (BlockStoreException e) {
			assertHiddenSql(e);
		}
		try {
			rp.getLastRecoveryPointReader("dev1", null);
			fail();
		} catch (BlockStoreException e) {
			assertHiddenSql(e);
		}
		rp.close();

		// Browsing: the device's files need its store; the directories above its mount point
		// come from the synthetic root.
		rp = md.openRecoveryPointForReading(complete);
		try {
			rp.openFSObject(RecoveryPoint.tokenizePath("/data/etc"));
			fail();
		} catch (MetaDataException e) {
			assertEquals(RecoveryPoint.FAILED_TO_OPEN_FILE, e.getMsgKey());
			assertHiddenSql(e);
		}
		Directory root = (Directory) rp.openFSObject(RecoveryPoint.tokenizePath("/"));
		assertEquals(Collections.singleton("data"), root.getInodePtrMap().keySet());
		// Masking with 0xF000 keeps the POSIX file type bits; 0x4000 is a directory.
		assertEquals(0x4000, rp.openFSInode(RecoveryPoint.tokenizePath("/")).getMode() & 0xF000);
		// A path outside every mount point gives null instead of an error.
		assertNull(rp.openFSInode(RecoveryPoint.tokenizePath("/other")));
		rp.close();

		// Merging (deleting) the recovery point's data.
		rp = md.openRecoveryPointForDeleting(complete);
		try {
			rp.deleteMembership("dev1", null, new BlockStoreSignal(), null);
			fail();
		} catch (BlockStoreException e) {
			assertHiddenSql(e);
		}
		rp.close();

		// Vacuum.
		try {
			md.startVacuum("dev1");
			fail();
		} catch (MetaDataException e) {
			assertEquals(VacuumHandle.FAILED_TO_RETRIEVE_BLOCK_STORE, e.getMsgKey());
			assertHiddenSql(e);
		}

		// Size figures: a store that cannot be read counts as empty.
		DiskSafeSizeStats stats = md.getSizeStats();
		assertEquals(0L, (long) stats.getBlocksUsed());
		assertEquals(0L, (long) stats.getBlocksAllocated());
		// The byte size still comes from the safe itself, even though the block figures are 0.
		assertEquals(md.getSizeInBytes(), (long) stats.getSizeInBytes());

		// Without its store the device's files cannot be browsed.
		assertTrue(store.delete());
		rp = md.openRecoveryPointForReading(complete);
		try {
			rp.openFSInode(RecoveryPoint.tokenizePath("/data"));
			fail();
		} catch (MetaDataException e) {
			assertEquals(RecoveryPoint.BLOCK_STORE_NOT_FOUND_FOR, e.getMsgKey());
		}
		rp.close();
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}

	@Test
	public void mergeGivesItsStoreBack() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		long complete = seed(ds, RecoveryPointState.AVAILABLE, MemberState.COMPLETE);
		md = reopen(ds, md);
		// The device's store, past its hidden SQL: it no longer holds the recovery point.
		final BlockStore2 store = (BlockStore2) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BlockStore2.class }, (proxy, method, args) -> Boolean.FALSE);
		// A one-element array lets the anonymous pool count stores taken and given back; it must
		// end at 0.
		final int[] taken = new int[1];
		RecoveryPoint rp = md.openRecoveryPointForDeleting(complete);
		rp.setBlockStoreManager(new BlockStorePool() {
			public BlockStore2 getBlockStore(BlockStoreKey key) {
				taken[0]++;
				return store;
			}

			public void returnBlockStore(BlockStoreKey key, BlockStore2 blockStore) {
				taken[0]--;
			}

			public BlockStore2 createBlockStoreWithDefaults(BlockStoreKey key, EncryptionType encryptionType,
					Integer fileSystemBlockSize) {
				// A merge must only open an existing store, never create one.
				throw new UnsupportedOperationException();
			}
		});
		assertTrue(rp.deleteMembership("dev1", null, new BlockStoreSignal(), null));
		rp.close();
		// Every store taken during the merge was returned, including on the path where the store
		// reports false.
		assertEquals(0, taken[0]);
		assertEquals(MemberState.DELETED, md.getRecoveryPoints().get(0).getRecoveryPointMemberships().iterator().next().getState());
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}
}
