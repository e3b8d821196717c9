/*
 * Exercises DiskSafeManager and DiskSafeMetaData on real directories under a temporary folder,
 * with the object-model database started once for the class. Each test creates a safe, works on
 * its metadata, returns it and destroys it, so the reference count for the path drops back to
 * zero. Refusals are checked through the MetaDataException message key. Settings, devices and
 * passwords are read again after a return and reopen to show they were kept with the safe.
 */
package com.dalralin.backup.server.disksafe.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.om.OMTestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A disk safe's metadata through DiskSafeManager: create, open, return, close, destroy, settings,
 * devices, recovery points and sizes.
 */
public class DiskSafeManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A single shared manager that keeps reference counts per path; the TemporaryFolder rule gives
	 * each test a new root, so tests do not share safe paths.
	 */
	private final DiskSafeManager manager = DiskSafeManager.getInstance();

	@BeforeClass
	public static void bootDerby() throws Exception {
		// Boots Derby with its home in a scratch directory, as the server does.
		OMTestDatabase.start();
	}

	/**
	 * Compares the message key, not the message text.
	 */
	private static void assertKey(MetaDataException e, String key) {
		assertEquals(key, e.getMsgKey());
	}

	@Test
	public void createDiskSafe() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		assertTrue(md.isOpen());
		assertEquals(DiskSafeMetaData.CURRENT_VERSION, md.getVersion());
		// A new safe holds only its metadata directory.
		assertEquals(Arrays.asList(DiskSafeMetaData.METADATA_DIR), Arrays.asList(ds.list()));
		// Creating counts as a checkout: the count stays 1 until returnDiskSafe.
		assertEquals(1, manager.getReferenceCount(ds));
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}

	@Test
	public void openReturnCloseDestroy() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		manager.returnDiskSafe(ds, manager.createDiskSafe(ds, EncryptionType.NONE));
		DiskSafeMetaData md = manager.openDiskSafe(ds);
		String uuid = md.getUuid();
		assertEquals(1, manager.getReferenceCount(ds));
		try {
			// Close and destroy are both refused while the count is above zero.
			manager.closeDiskSafe(ds);
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeManager.CANT_CLOSE_WHILE_IN_USE);
		}
		try {
			manager.destroyDiskSafe(ds);
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeManager.CANT_DELETE_WHILE_IN_USE);
		}
		manager.returnDiskSafe(ds, md);
		// Returning the last reference closes the metadata; after that, close and reopen succeed.
		assertFalse(md.isOpen());
		assertEquals(0, manager.getReferenceCount(ds));
		manager.closeDiskSafe(ds);
		md = manager.openDiskSafe(ds);
		// The uuid survives a close and reopen, so it is kept with the safe.
		assertEquals(uuid, md.getUuid());
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
		assertFalse(ds.exists());
	}

	@Test
	public void settingsAreKept() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		// A new safe backs up every found device by default.
		assertTrue(md.getBackupAllFoundDevices());
		md.setCompression(CompressionType.ZLIB, 6);
		md.setBackupAllFoundDevices(false);
		manager.returnDiskSafe(ds, md);
		md = manager.openDiskSafe(ds);
		assertEquals(CompressionType.ZLIB, md.getCompType());
		assertEquals(6, md.getCompLevel());
		assertFalse(md.getBackupAllFoundDevices());
		assertFalse(md.isEncrypted());
		try {
			// On an unencrypted safe, a password check throws rather than returning false.
			md.checkPassword("any");
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.DISK_SAFE_IS_NOT_ENCRYPTED);
		}
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}

	@Test
	public void encryptionPasswordSetCheckedAndChanged() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.BLOWFISH);
		assertTrue(md.isEncrypted());
		try {
			// An encrypted safe refuses new recovery points until encryptionInit has run.
			md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.ENCRYPTION_HAS_NOT_BEEN_INITIALIZED);
		}
		// Takes 16 key bytes and the password; a second init is refused.
		md.encryptionInit("0123456789abcdef".getBytes("US-ASCII"), "secret");
		try {
			md.encryptionInit(new byte[16], "other");
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.ENCRYPTION_HAS_ALREADY_BEEN_INITIALIZED);
		}
		assertTrue(md.checkPassword("secret"));
		assertFalse(md.checkPassword("wrong"));
		try {
			// The old password is checked first, so a wrong one changes nothing.
			md.changePassword("wrong", "new");
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.INCORRECT_PASSWORD);
		}
		md.changePassword("secret", "new");
		manager.returnDiskSafe(ds, md);
		md = manager.openDiskSafe(ds);
		assertTrue(md.checkPassword("new"));
		assertFalse(md.checkPassword("secret"));
		md.decryptUsingPassword("new");
		try {
			// Unlike checkPassword, a wrong password here throws INCORRECT_PASSWORD.
			md.decryptUsingPassword("secret");
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.INCORRECT_PASSWORD);
		}
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}

	@Test
	public void deviceList() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		// Device a starts enabled and b disabled.
		md.addDevice("a", Device.DeviceType.VOLUME, Device.ContentType.EXT3, true);
		md.addDevice("b", Device.DeviceType.VOLUME, Device.ContentType.NTFS, false);
		assertEquals(2, md.getAllDevices().size());
		assertFalse(md.getDevice("b").isEnabled());
		md.enableDevice("b");
		md.disableDevice("a");
		try {
			md.enableDevice("none");
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.DISK_SAFE_DOES_NOT_CONTAIN_DEVICE);
		}
		Device a = md.getDevice("a");
		a.setLastDevicePath("/dev/sdb1");
		a.setLastFileSystemProperties(new FileSystemProperties(4096, 10L, 5L, new HashSet<String>(Arrays.asList("/srv", "/"))));
		// mergeDevice writes the changed path and file-system properties back, and the reopen
		// below reads them.
		md.mergeDevice(a);
		// With back-up-all on every device is backed up; off, only enabled known ones.
		assertTrue(md.shouldBackupDevice("a"));
		md.setBackupAllFoundDevices(false);
		assertFalse(md.shouldBackupDevice("a"));
		assertTrue(md.shouldBackupDevice("b"));
		assertFalse(md.shouldBackupDevice("unknown"));
		assertFalse(md.allSelectedDevicesDisabled());
		// A device's block store is the file named after it with .db; removeDevice deletes it.
		File store = new File(ds, "b.db");
		assertTrue(store.createNewFile());
		md.removeDevice("b");
		assertFalse(store.exists());
		// With b removed and a disabled, no selected device is enabled.
		assertTrue(md.allSelectedDevicesDisabled());
		manager.returnDiskSafe(ds, md);

		md = manager.openDiskSafe(ds);
		a = md.getDevice("a");
		assertFalse(a.isEnabled());
		assertEquals("/dev/sdb1", a.getLastDevicePath());
		// The mount points come back as [/, /srv] whatever order the set held them in, and / is
		// the primary.
		assertEquals(Arrays.asList("/", "/srv"), a.getLastFileSystemProperties().getMountPointsList());
		assertEquals("/", a.getLastFileSystemProperties().getPrimaryMountPoint());
		assertTrue(a.isMounted());
		// A removed device stays listed with a removed mark: 2 in all, 1 not removed.
		assertTrue(md.getDevice("b").isRemoved());
		assertEquals(1, md.getNonremovedDevices().size());
		assertEquals(2, md.getAllDevices().size());
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}

	/**
	 * Makes a finished, saved and closed recovery point, the kind getLatestRecoveryPoint may
	 * return.
	 */
	private static RecoveryPoint available(DiskSafeMetaData md) throws MetaDataException {
		RecoveryPoint rp = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
		rp.backupFinished();
		rp.save();
		rp.close();
		return rp;
	}

	@Test
	public void recoveryPointCatalogue() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		// An empty safe has no latest point.
		assertNull(md.getLatestRecoveryPoint());
		long first = available(md).getId();
		long second = available(md).getId();
		RecoveryPoint running = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
		running.close();
		assertEquals(3, md.getRecoveryPoints().size());
		// The unfinished point is listed but is not the latest: with first, second and running,
		// the latest is second.
		assertEquals(second, (long) md.getLatestRecoveryPoint().getId());

		RecoveryPoint rp = md.openRecoveryPointForReading(second);
		rp.setAsLocked();
		rp.close();
		// A locked point is passed over, so the latest falls back to first until second is
		// unlocked.
		assertEquals(first, (long) md.getLatestRecoveryPoint().getId());
		rp = md.openRecoveryPointForReading(second);
		assertEquals(RecoveryPoint.RecoveryPointState.LOCKED, rp.getState());
		rp.setAsUnlocked();
		rp.close();
		assertEquals(second, (long) md.getLatestRecoveryPoint().getId());

		rp = md.openRecoveryPointForDeleting(first);
		rp.setAsDeleted();
		rp.close();
		// Deleting first leaves second and running as not deleted.
		assertEquals(2, md.getNondeletedRecoveryPoints().size());

		assertTrue(md.deleteEmptyRecoveryPoint(running.getId()));
		// Deleting an empty point succeeds once; a second call finds nothing and returns false.
		assertFalse(md.deleteEmptyRecoveryPoint(running.getId()));
		List<RecoveryPoint> left = md.getRecoveryPoints();
		// Left are first, in its deleted state, and second.
		assertEquals(2, left.size());
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}

	@Test
	public void sizeFigures() throws Exception {
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		// Sums the sizes of every regular file under the safe, which getSizeInBytes must match.
		long onDisk = Files.walk(ds.toPath()).filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		assertTrue(onDisk > 0);
		assertEquals(onDisk, md.getSizeInBytes());
		DiskSafeSizeStats stats = md.getSizeStats();
		assertEquals(onDisk, (long) stats.getSizeInBytes());
		// No blocks have been stored yet, so the block and page figures are 0.
		assertEquals(0L, (long) stats.getBlocksUsed());
		assertEquals(0L, (long) stats.getPageCountBytes());
		manager.returnDiskSafe(ds, md);
		manager.destroyDiskSafe(ds);
	}

	@Test
	public void createAndOpenRefusals() throws Exception {
		try {
			// Each refusal is checked by its key: relative path, non-empty directory, a path that
			// is a file, and a missing safe.
			manager.createDiskSafe(new File("relative"), EncryptionType.NONE);
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.PATH_MUST_BE_ABSOLUTE);
		}
		File full = tmp.newFolder("full");
		assertTrue(new File(full, "x").createNewFile());
		try {
			manager.createDiskSafe(full, EncryptionType.NONE);
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.DIRECTORY_IS_NOT_EMPTY);
		}
		try {
			manager.createDiskSafe(new File(full, "x"), EncryptionType.NONE);
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.CAN_NOT_CREATE_PATH_IS_NOT_A_DIRECTORY);
		}
		File missing = new File(tmp.getRoot(), "missing");
		try {
			manager.openDiskSafe(missing);
			fail();
		} catch (MetaDataException e) {
			assertKey(e, DiskSafeMetaData.CAN_NOT_OPEN_PATH_DOES_NOT_EXIST);
		}
		// A failed open leaves no reference behind.
		assertEquals(0, manager.getReferenceCount(missing));
	}
}
