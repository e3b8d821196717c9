package com.dalralin.backup.server.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.StorageCacheWrapper;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.nat.VolumeNotFoundException;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The storage caches as StorageCacheWrapper runs them: the free and total space of a path's volume,
 * and the use of a volume by its disk safes.
 */
public class StorageCachesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startDatabase() throws Exception {
		OMTestDatabase.start();
	}

	private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Polls every 100 ms for up to 20 seconds. A timeout does not fail here; the assertions
		// that follow report it.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(100);
	}

	@Test
	public void cachesReadSpaceOfPathsAndUseOfVolumes() throws Exception {
		File safe = tmp.newFolder("safe");
		// 1000 and 24 bytes, so the safe holds the 1024 bytes checked below.
		Files.write(new File(safe, "a.db").toPath(), new byte[1000]);
		Files.write(new File(safe, "notes").toPath(), new byte[24]);
		Volume volume = new Volume();
		volume.setName("cache-test volume");
		volume.setVolumePath(tmp.getRoot().getAbsolutePath());
		EntityManagerFacade.persist(volume);
		// Taken before the volume has a disk safe, so an update thread started by another test
		// class cannot have counted it yet.
		final VolumeCacheEntry use = (VolumeCacheEntry) VolumeCache.getInstance().getCacheEntry(volume);
		assertEquals(0L, use.getOnDiskSize().longValue());
		DiskSafePointer pointer = new DiskSafePointer();
		// Relative to the volume path, the temporary root, so it names the folder made above.
		pointer.setDiskSafePath("safe");
		pointer.setDescription("cache-test safe");
		pointer.setVolume(volume);
		EntityManagerFacade.persist(pointer);

		String path = safe.getCanonicalPath();
		final NativeDiskCacheEntry disk = NativeDiskCache.getInstance().getCacheEntry(path);
		// A path that does not exist; its load must fail with VolumeNotFoundException.
		final NativeDiskCacheEntry missing = NativeDiskCache.getInstance().getCacheEntry(path + "/missing");
		assertFalse(disk.getLoaded());

		StorageCacheWrapper wrapper = StorageCacheWrapper.getInstance();
		wrapper.start();
		try {
			assertTrue(wrapper.isStarted());
			// Waits on both figures the update thread fills, not only on the first one.
			waitUntil(() -> missing.getLoaded() && use.getOnDiskSize().longValue() > 0);
			FileStore store = Files.getFileStore(safe.toPath());
			assertTrue(disk.getLoaded());
			assertNull(disk.getLoadException());
			// The device is the name of the file store the path lies on.
			assertEquals(store.name(), disk.getNativeDisk().getDevice());
			assertEquals(store.getTotalSpace(), disk.getNativeDisk().getCapacityBytes().longValue());
			assertTrue(disk.getNativeDisk().getFreeBytes() <= disk.getNativeDisk().getCapacityBytes());
			assertTrue(missing.getLoadException().getCause() instanceof VolumeNotFoundException);
			// The store file is not a readable block store (its SQL is hidden), so only the size
			// on disk is known; the delta figures stay 0 and the failure is logged.
			assertEquals(1024L, use.getOnDiskSize().longValue());
			assertEquals(0L, use.getTotalDeltaCount().longValue());
		} finally {
			wrapper.shutdown();
			EntityManagerFacade.remove(pointer);
			EntityManagerFacade.remove(volume);
		}
		assertFalse(wrapper.isStarted());
		// Removing an entry does not stop later lookups: the next lookup returns a fresh entry
		// that is not loaded.
		NativeDiskCache.getInstance().removeCacheEntry(path);
		assertNotNull(NativeDiskCache.getInstance().getCacheEntry(path));
		assertFalse(NativeDiskCache.getInstance().getCacheEntry(path).getLoaded());
	}
}
