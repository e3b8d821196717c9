package com.dalralin.backup.server.facade;

import com.dalralin.DiskSafeWrapper;
import com.dalralin.StorageCacheWrapper;
import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.Wrapper;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.Volume;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The layers under the facades, started as Main's wrappers start them (database and object model,
 * storage caches, task scheduler, disk safes) on a scratch directory, and the rows the tests build
 * on. Names are unique, since all test classes share one database.
 */
class FacadeLayers {
	private static File dir;

	/**
	 * This is synchronized and idempotent: every test class calls it, each layer starts once, and
	 * the same directory comes back every time.
	 */
	static synchronized File start() throws Exception {
		OMTestDatabase.start();
		// The layers start in this order: storage caches, task scheduler, then disk safes.
		for (Wrapper w : new Wrapper[] { StorageCacheWrapper.getInstance(), TaskSchedulerWrapper.getInstance(),
				DiskSafeWrapper.getInstance() }) {
			if (!w.isStarted()) {
				w.start();
			}
		}
		if (dir == null) {
			// The directory is created once per JVM and then reused by every caller.
			dir = Files.createTempDirectory("facades").toFile().getCanonicalFile();
		}
		return dir;
	}

	static String unique(String prefix) {
		// A random UUID keeps names apart in the database that all classes share.
		return prefix + "-" + UUID.randomUUID();
	}

	static Agent agent() throws Exception {
		// The agent is at loopback port 1167. Tests that connect set their own port.
		Agent agent = new Agent("127.0.0.1", 1167);
		agent.setDescription(unique("agent"));
		EntityManagerFacade.persist(agent);
		return agent;
	}

	static Volume volume() throws Exception {
		Volume volume = new Volume();
		volume.setName(unique("volume"));
		// Calling start() makes sure the scratch directory exists before the volume is placed
		// under it.
		volume.setVolumePath(new File(start(), volume.getName()).getPath());
		VolumeFacade.createVolume(volume);
		return volume;
	}

	/** An open, unencrypted disk safe of the agent (may be null) on the volume. */
	static DiskSafePointer diskSafe(Agent agent, Volume volume) throws Exception {
		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setAgent(agent);
		pointer.setVolume(volume);
		pointer.setDiskSafePath(unique("safe"));
		pointer.setDescription(pointer.getDiskSafePath());
		// Safes are made open, unencrypted, with ZLIB compression at level 6.
		DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 6, true);
		return pointer;
	}
}
