/*
 * Drives DiskSafeFacade through disk safes that FacadeLayers builds on a shared scratch directory
 * and database. The tests cover creating, listing, opening, closing, deleting and removing safes,
 * changing their settings, keeping their devices, and reporting overview and size. They also check
 * the message keys returned for closed or missing things, through the expect helper. The last test
 * makes recovery points straight through DiskSafeManager, then merges through the facade and polls
 * the resulting task until it ends.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.Volume;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DiskSafeFacadeTest {
	/**
	 * Scratch directory returned by FacadeLayers.start; safes made here by full path need no
	 * volume.
	 */
	private static File dir;

	@BeforeClass
	public static void layers() throws Exception {
		dir = FacadeLayers.start();
	}

	@Test
	public void createsListsOpensClosesAndDeletesDiskSafes() throws Exception {
		Agent agent = FacadeLayers.agent();
		Volume volume = FacadeLayers.volume();
		DiskSafePointer kept = FacadeLayers.diskSafe(agent, volume);
		DiskSafePointer deleted = FacadeLayers.diskSafe(agent, volume);
		assertTrue(DiskSafeFacade.isDiskSafeDirectory(kept.getDiskSafeFile()));
		// The agent is new to this test, so both counts see only these two safes even though every
		// test shares the database.
		assertEquals(2, DiskSafeFacade.getDiskSafePointers(agent).size());
		List<DiskSafeData> listed = DiskSafeFacade.getDiskSafes(agent, false);
		assertEquals(2, listed.size());
		// A listing asked for with false carries no recovery point count, whereas getDiskSafeData
		// on an open safe gives 0.
		assertNull(listed.get(0).getRecoveryPointCount());
		assertFalse(DiskSafeFacade.isInUse(kept));

		DiskSafeFacade.close(kept);
		assertFalse(EntityManagerFacade.find(DiskSafePointer.class, kept.getId()).getOpen());
		// A closed safe reports no device count, while an open one does (keepsDevices reads 1).
		assertNull(DiskSafeFacade.getDiskSafeData(kept).getDeviceCount());
		DiskSafeFacade.open(kept);
		assertTrue(EntityManagerFacade.find(DiskSafePointer.class, kept.getId()).getOpen());

		// Deleting removes both the safe's directory and its pointer row.
		DiskSafeFacade.delete(deleted);
		assertFalse(deleted.getDiskSafeFile().exists());
		assertNull(EntityManagerFacade.find(DiskSafePointer.class, deleted.getId()));
		// Remove forgets the pointer and leaves the files.
		DiskSafeFacade.close(kept);
		DiskSafeFacade.remove(kept);
		assertTrue(DiskSafeFacade.isDiskSafeDirectory(kept.getDiskSafeFile()));
		// With one safe deleted and the other removed, the agent has no pointers left.
		assertTrue(DiskSafeFacade.getDiskSafePointers(agent).isEmpty());
	}

	@Test
	public void changesSettings() throws Exception {
		// A null agent gives a safe that belongs to no agent.
		DiskSafePointer pointer = FacadeLayers.diskSafe(null, FacadeLayers.volume());
		// A safe made by FacadeLayers.diskSafe starts out backing up all found devices.
		assertTrue(DiskSafeFacade.backupAllDevices(pointer));
		DiskSafeFacade.setBackupAllFoundDevices(pointer, false);
		assertFalse(DiskSafeFacade.backupAllDevices(pointer));
		// Moves from the ZLIB level 6 that FacadeLayers uses to NONE with level 0; the data read
		// back shows both changes.
		DiskSafeFacade.setCompression(pointer, CompressionType.NONE, 0);
		DiskSafeData data = DiskSafeFacade.getDiskSafeData(pointer);
		assertEquals(CompressionType.NONE, data.getCompressionType());
		assertEquals(Integer.valueOf(0), data.getCompressionLevel());
		assertEquals(Boolean.FALSE, data.getBackupAllDevices());
		assertEquals(EncryptionType.NONE, data.getEncryptionType());
		assertFalse(DiskSafeFacade.isEncrypted(pointer));

		// A safe is made with the encryption asked for.
		DiskSafePointer encrypted = new DiskSafePointer();
		encrypted.setDiskSafePath(new File(dir, FacadeLayers.unique("encrypted")).getPath());
		encrypted.setDescription(encrypted.getDiskSafePath());
		// The safe is created with BLOWFISH, and both the reported encryption type and isEncrypted
		// reflect it.
		DiskSafeFacade.createDiskSafe(encrypted, EncryptionType.BLOWFISH, CompressionType.NONE, 0, true);
		assertEquals(EncryptionType.BLOWFISH, DiskSafeFacade.getDiskSafeData(encrypted).getEncryptionType());
		assertTrue(DiskSafeFacade.isEncrypted(encrypted));
	}

	@Test
	public void keepsDevices() throws Exception {
		DiskSafePointer pointer = FacadeLayers.diskSafe(null, FacadeLayers.volume());
		DiskSafeFacade.addDeviceToDiskSafe(pointer, "disk-1", Device.DeviceType.DISK, Device.ContentType.MBR, true);
		// The second device comes from an agent's DeviceInfo message, and its ContentExt3 is
		// stored as EXT3.
		DiskSafeFacade.addDeviceToDiskSafe(pointer, DeviceProto.DeviceInfo.newBuilder().setContentId("volume-1")
				.setDeviceType(DeviceProto.DeviceType.DeviceTypeVolume).setContentType(DeviceProto.ContentType.ContentExt3)
				.setDevicePath("/dev/sda1").setDeviceSize(1024).build(), true);
		Device volume = device(pointer, "volume-1");
		assertEquals(Device.ContentType.EXT3, volume.getContentType());

		// disableDevice takes the Device object here, while enableDevice takes the unique ID.
		DiskSafeFacade.disableDevice(pointer, volume);
		assertFalse(device(pointer, "volume-1").isEnabled());
		DiskSafeFacade.enableDevice(pointer, "volume-1");
		assertTrue(device(pointer, "volume-1").isEnabled());
		// The change is made on the local copy and written back by mergeDevice; reading the device
		// again shows it was stored.
		volume.setLastDevicePath("/dev/sdb1");
		DiskSafeFacade.mergeDevice(pointer, volume);
		assertEquals("/dev/sdb1", device(pointer, "volume-1").getLastDevicePath());

		DiskSafeFacade.removeDeviceFromDiskSafe(pointer, device(pointer, "disk-1"));
		// After the disk is removed only volume-1 remains, and the device count in the safe data
		// agrees with the list.
		assertEquals(1, DiskSafeFacade.getDevicesForDiskSafe(pointer).size());
		assertEquals(Integer.valueOf(1), DiskSafeFacade.getDiskSafeData(pointer).getDeviceCount());
	}

	@Test
	public void reportsOverviewAndSize() throws Exception {
		DiskSafePointer pointer = FacadeLayers.diskSafe(FacadeLayers.agent(), FacadeLayers.volume());
		DiskSafeFacade.addDeviceToDiskSafe(pointer, "disk-1", Device.DeviceType.DISK, Device.ContentType.MBR, true);
		DiskSafeData data = DiskSafeFacade.getDiskSafeData(pointer);
		assertEquals(pointer.getFullDiskSafePath(), data.getLocation());
		assertEquals(pointer.getAgent(), data.getAgent());
		// An open safe with no backups reports 0 recovery points rather than null.
		assertEquals(Integer.valueOf(0), data.getRecoveryPointCount());
		assertEquals(1, data.getStoredDevices().size());
		// The size is positive even before any backup has run.
		assertTrue(data.getSize() > 0);
		DiskSafeSizeStats stats = DiskSafeFacade.getSizeData(pointer);
		assertTrue(stats.getSizeInBytes() > 0);
		// The block store figures read 0: its SQL is hidden (empty at run time).
		assertEquals(Long.valueOf(0), stats.getBlocksUsed());
	}

	@Test
	public void refusesClosedOrMissingThings() throws Exception {
		DiskSafePointer pointer = FacadeLayers.diskSafe(null, FacadeLayers.volume());
		expect(DiskSafeFacade.COULD_NOT_DISABLE_DEVICE, () -> DiskSafeFacade.disableDevice(pointer, "absent"));
		// No recovery point exists: nothing to browse, lock or merge.
		expect(DiskSafeFacade.COULD_NOT_READ_RECOVERY_POINT, () -> DiskSafeFacade.getDirectoryEntries(pointer, 1L, "/"));
		expect(DiskSafeFacade.COULD_NOT_LOCK_RECOVERY_POINT_IN_DISK_SAFE, () -> DiskSafeFacade.lockRecoveryPoint(pointer, 1L));
		// With no recovery point at all, the merge is refused with the last-point key.
		expect(DiskSafeFacade.CANNOT_REMOVE_LAST_RECOVERY_POINT, () -> DiskSafeFacade.mergeRecoveryPoints(pointer, Arrays.asList(1L)));

		// Once closed, the device, compression and backup-all calls fail with DISK_SAFE_IS_CLOSED,
		// while getSizeData throws IllegalStateException instead of a DiskSafeException.
		DiskSafeFacade.close(pointer);
		expect(DiskSafeFacade.DISK_SAFE_IS_CLOSED, () -> DiskSafeFacade.getDevicesForDiskSafe(pointer));
		expect(DiskSafeFacade.DISK_SAFE_IS_CLOSED, () -> DiskSafeFacade.setCompression(pointer, CompressionType.NONE, 0));
		expect(DiskSafeFacade.DISK_SAFE_IS_CLOSED, () -> DiskSafeFacade.backupAllDevices(pointer));
		try {
			DiskSafeFacade.getSizeData(pointer);
			fail();
		} catch (IllegalStateException e) {
		}

		// No disk safe is made in a used directory.
		DiskSafePointer again = new DiskSafePointer();
		// Points at the directory of the safe that already exists.
		again.setDiskSafePath(pointer.getFullDiskSafePath());
		again.setDescription(FacadeLayers.unique("again"));
		expect(DiskSafeFacade.COULD_NOT_CREATE_DISK_SAFE, () -> DiskSafeFacade.createDiskSafe(again, EncryptionType.NONE,
				CompressionType.NONE, 0, true));

		// A disk safe directory holds the metadata and block stores only.
		File other = new File(dir, FacadeLayers.unique("other"));
		// A directory holding only a metadata directory counts as a disk safe; adding one other
		// file makes it no longer count, and a plain file does not count either.
		new File(other, "metadata").mkdirs();
		assertTrue(DiskSafeFacade.isDiskSafeDirectory(other));
		new File(other, "notes.txt").createNewFile();
		assertFalse(DiskSafeFacade.isDiskSafeDirectory(other));
		assertFalse(DiskSafeFacade.isDiskSafeDirectory(new File(other, "notes.txt")));
	}

	@Test
	public void keepsOneLiveRecoveryPoint() throws Exception {
		DiskSafePointer pointer = FacadeLayers.diskSafe(FacadeLayers.agent(), FacadeLayers.volume());
		// Recovery points are made through the metadata layer, and the safe is handed back with
		// returnDiskSafe before the facade merges.
		DiskSafeMetaData md = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < 3; i++) {
			RecoveryPoint rp = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
			// Each point is marked finished and saved before it is closed, so three live points
			// exist before the merge.
			rp.backupFinished();
			rp.save();
			rp.close();
			ids.add(rp.getId());
		}
		DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), md);
		// Merging the first two leaves the third as the only live point.
		TaskInstance merge = DiskSafeFacade.mergeRecoveryPoints(pointer, ids.subList(0, 2));
		// The merge runs as a task; this loop polls every 100 ms with no time limit until
		// TaskFacade reports it has ended.
		while (TaskFacade.isTaskRunning(merge)) {
			Thread.sleep(100);
		}
		// The points that merge deleted do not count.
		expect(DiskSafeFacade.CANNOT_REMOVE_LAST_RECOVERY_POINT, () -> DiskSafeFacade.mergeRecoveryPoints(pointer, ids.subList(2, 3)));
	}

	/**
	 * Scans the safe's current devices by unique ID and returns null when none matches, so each
	 * check reads fresh state from the facade.
	 */
	private static Device device(DiskSafePointer pointer, String id) throws Exception {
		for (Device device : DiskSafeFacade.getDevicesForDiskSafe(pointer)) {
			if (device.getUniqueID().equals(id)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so facade calls fit in lambdas.
	 */
	interface Call {
		void run() throws Exception;
	}

	/**
	 * fail throws an AssertionError, which is not a DiskSafeException and so escapes the catch;
	 * any other exception also propagates and fails the test.
	 */
	private static void expect(String key, Call call) throws Exception {
		try {
			call.run();
			fail(key);
		} catch (DiskSafeException e) {
			assertEquals(key, e.getMsgKey());
		}
	}
}
