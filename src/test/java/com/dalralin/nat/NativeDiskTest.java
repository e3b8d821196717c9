/*
 * Checks NativeDisk against the JDK's FileStore for folders made in a temporary directory, and
 * checks that LinuxVolumeUtil lists the root mount.
 */
package com.dalralin.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Host volumes read through the JDK.
 */
public class NativeDiskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void volumesOfPathsAndMountRoots() throws Exception {
		File dir = tmp.newFolder("a");
		FileStore store = Files.getFileStore(dir.toPath());
		NativeDisk disk = NativeDisk.getVolume(dir.getPath());
		// Device name and capacity must match what FileStore reports for the same path.
		assertEquals(store.name(), disk.getDevice());
		assertEquals(store.getTotalSpace(), disk.getCapacityBytes().longValue());
		// Two paths on one volume are one disk in a sorted set.
		TreeSet<NativeDisk> disks = new TreeSet<NativeDisk>(Arrays.asList(disk, NativeDisk.getVolume(tmp.newFolder("b").getPath())));
		// Size 1 means the two disks compare as equal in the set's ordering, since both folders
		// sit under the same temporary directory.
		assertEquals(1, disks.size());
		try {
			// A path that does not exist has no volume and throws VolumeNotFoundException.
			NativeDisk.getVolume(new File(dir, "missing").getPath());
			fail();
		} catch (VolumeNotFoundException e) {
		}
		// Holds only on a host where "/" is a mount root.
		assertTrue(Arrays.asList(LinuxVolumeUtil.listRoots()).contains("/"));
	}
}
