/*
 * Covers VolumeFacade: creating, moving and deleting a volume, importing a directory of existing
 * disk safes, finding the volume for a path, deciding who may use a volume, and refusing bad
 * paths. Directories and files are created under the working directory from FacadeLayers.start
 * with unique names, so tests do not collide. Disk safes come from FacadeLayers.diskSafe with no
 * agent. expect runs one of the two path validators and checks the message key of the
 * VolumeException it must throw.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.Volume;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

public class VolumeFacadeTest {
	private static File dir;

	@BeforeClass
	public static void layers() throws Exception {
		dir = FacadeLayers.start();
	}

	@Test
	public void createsEditsAndDeletesAVolume() throws Exception {
		Volume volume = new Volume();
		volume.setName(FacadeLayers.unique("volume"));
		// The path is two levels below dir and does not exist yet. validateNewVolumePath accepts
		// it, and createVolume creates both directories.
		volume.setVolumePath(new File(dir, volume.getName() + "/nested").getPath());
		VolumeFacade.validateNewVolumePath(volume.getVolumePath());
		VolumeFacade.createVolume(volume);
		assertTrue(new File(volume.getVolumePath()).isDirectory());

		// With no disk safes on it, the volume may move to another empty directory.
		File moved = new File(dir, FacadeLayers.unique("moved"));
		moved.mkdir();
		volume.setVolumePath(moved.getPath());
		volume.setDescription("moved");
		VolumeFacade.editVolume(volume);
		assertEquals("moved", EntityManagerFacade.find(Volume.class, volume.getId()).getDescription());

		// Deleting an empty volume removes its directory as well as its row.
		VolumeFacade.deleteVolume(volume);
		assertFalse(moved.exists());
		assertNull(EntityManagerFacade.find(Volume.class, volume.getId()));
	}

	@Test
	public void importsAVolumeOfDiskSafes() throws Exception {
		// A disk safe made on one volume, closed and forgotten, is moved to a new directory.
		Volume first = FacadeLayers.volume();
		DiskSafePointer made = FacadeLayers.diskSafe(null, first);
		// Closing and then removing drops the pointer but leaves the disk safe's files on disk.
		// renameTo then moves them into the new directory under the same relative name.
		DiskSafeFacade.close(made);
		DiskSafeFacade.remove(made);
		File imported = new File(dir, FacadeLayers.unique("import"));
		imported.mkdir();
		assertTrue(made.getDiskSafeFile().renameTo(new File(imported, made.getDiskSafePath())));
		// The directory holds only a disk safe, so it passes the check for an existing volume
		// path.
		VolumeFacade.validateExistingVolumePath(imported.getPath());

		Volume volume = new Volume();
		volume.setName("imported");
		volume.setVolumePath(imported.getPath());
		// Import finds the one disk safe and gives it a pointer with no agent. The pointer's
		// description is the volume name, a slash and the relative path, here "imported/" plus
		// that path.
		VolumeFacade.importVolume(volume);
		Collection<DiskSafePointer> pointers = EntityManagerFacade.find(Volume.class, volume.getId()).getDiskSafePointers();
		assertEquals(1, pointers.size());
		DiskSafePointer pointer = pointers.iterator().next();
		assertEquals("imported/" + made.getDiskSafePath(), pointer.getDescription());
		assertEquals(made.getDiskSafePath(), pointer.getDiskSafePath());
		assertNull(pointer.getAgent());
		DiskSafeFacade.open(pointer);
		assertEquals(Integer.valueOf(0), DiskSafeFacade.getDiskSafeData(pointer).getRecoveryPointCount());
	}

	@Test
	public void findsVolumesAndWhoMayUseThem() throws Exception {
		Volume volume = FacadeLayers.volume();
		Volume longer = new Volume();
		longer.setName(volume.getName() + "b");
		// The second path is the first one with "b" appended, so a plain string prefix test would
		// also match the first volume. For example, longer's path plus "/safe" must resolve to
		// longer, not to volume.
		longer.setVolumePath(volume.getVolumePath() + "b");
		VolumeFacade.createVolume(longer);
		DiskSafePointer pointer = FacadeLayers.diskSafe(null, volume);

		assertEquals(volume, VolumeFacade.getVolumeForPath(pointer.getFullDiskSafePath()));
		assertEquals(longer, VolumeFacade.getVolumeForPath(longer.getVolumePath() + "/safe"));
		assertFalse(VolumeFacade.pathIsUniqueForVolume(pointer.getFullDiskSafePath(), volume));
		// The relative path is unique across all volumes, not only within one.
		assertFalse(VolumeFacade.pathIsUniqueForVolume(longer.getVolumePath() + "/" + pointer.getDiskSafePath(), longer));
		assertTrue(VolumeFacade.pathIsUniqueForVolume(volume.getVolumePath() + "/other", volume));

		// These users reach the volume in different ways: direct through the volume's user list,
		// member through a group on its group list, and admin through the ADMIN authority.
		// stranger has none of these.
		User direct = UserFacade.createUser(FacadeLayers.unique("user"), "pw");
		User member = UserFacade.createUser(FacadeLayers.unique("user"), "pw");
		User admin = UserFacade.createUser(FacadeLayers.unique("user"), "pw");
		User stranger = UserFacade.createUser(FacadeLayers.unique("user"), "pw");
		Group group = new Group(FacadeLayers.unique("group"));
		EntityManagerFacade.persist(group);
		member.getGroups().add(group);
		EntityManagerFacade.merge(member);
		admin.getGrantedAuthorities().add(new Authority(admin, Authority.AllowedAuthority.ADMIN.getRoleName()));
		EntityManagerFacade.merge(admin);
		volume.setUsers(new ArrayList<User>(Arrays.asList(direct)));
		volume.setGroups(new ArrayList<Group>(Arrays.asList(group)));
		EntityManagerFacade.merge(volume);

		assertTrue(VolumeFacade.userCanUseVolume(UserFacade.getUser(direct.getUsername()), volume));
		assertTrue(VolumeFacade.userCanUseVolume(UserFacade.getUser(member.getUsername()), volume));
		assertTrue(VolumeFacade.userCanUseVolume(UserFacade.getUser(admin.getUsername()), volume));
		assertFalse(VolumeFacade.userCanUseVolume(UserFacade.getUser(stranger.getUsername()), volume));
		// direct is listed only on the first volume, so access to one volume does not carry over
		// to another.
		assertFalse(VolumeFacade.userCanUseVolume(UserFacade.getUser(direct.getUsername()), longer));
	}

	@Test
	public void refusesBadPaths() throws Exception {
		// A plain file and a directory holding a stray subdirectory. The same directory is refused
		// as not empty when it is a new path, and as holding content other than disk safes when it
		// is an existing one.
		File file = new File(dir, FacadeLayers.unique("file"));
		file.createNewFile();
		File full = new File(dir, FacadeLayers.unique("full"));
		new File(full, "stray").mkdirs();
		expect(VolumeFacade.PATH_MUST_BE_ABSOLUTE, "relative", true);
		expect(VolumeFacade.PATH_IS_NOT_A_DIRECTORY, file.getPath(), true);
		expect(VolumeFacade.DIRECTORY_IS_NOT_EMPTY, full.getPath(), true);
		expect(VolumeFacade.PATH_MUST_BE_ABSOLUTE, "relative", false);
		expect(VolumeFacade.DIRECTORY_DOES_NOT_EXIST, new File(dir, "absent").getPath(), false);
		expect(VolumeFacade.DIRECTORY_CONTAINS_CONTENT_OTHER_THAN_DISK_SAFES, full.getPath(), false);
	}

	@Test
	public void keepsVolumesThatStillHoldDiskSafes() throws Exception {
		Volume volume = FacadeLayers.volume();
		DiskSafePointer pointer = FacadeLayers.diskSafe(null, volume);
		// The volume is re-read so its pointer collection includes the disk safe just made; delete
		// is then refused for it.
		volume = EntityManagerFacade.find(Volume.class, volume.getId());
		try {
			VolumeFacade.deleteVolume(volume);
			fail();
		} catch (VolumeException e) {
			assertEquals(VolumeFacade.VOLUME_STILL_CONTAINS_DISK_SAFES, e.getMsgKey());
		}
		// A move is refused while a disk safe is missing from the new path.
		File empty = new File(dir, FacadeLayers.unique("empty"));
		empty.mkdir();
		volume.setVolumePath(empty.getPath());
		try {
			VolumeFacade.editVolume(volume);
			fail();
		} catch (VolumeException e) {
			assertEquals(VolumeFacade.CANNOT_CHANGE_VOLUME_PATH, e.getMsgKey());
		}
		// The refused move leaves the disk safe where it was. Checked against the volume's current
		// path, the disk safe does exist.
		assertTrue(pointer.getDiskSafeFile().isDirectory());
		assertTrue(VolumeFacade.doesDiskSafeExistInNewPath(volume, pointer.getVolume().getVolumePath(), pointer));
	}

	private static void expect(String key, String path, boolean asNew) {
		try {
			if (asNew) {
				VolumeFacade.validateNewVolumePath(path);
			} else {
				VolumeFacade.validateExistingVolumePath(path);
			}
			// This is reached only if no exception was thrown, and the expected key names the
			// failure. fail's AssertionError is not a VolumeException, so the catch below does not
			// swallow it.
			fail(key);
		} catch (VolumeException e) {
			assertEquals(key, e.getMsgKey());
		}
	}
}
