/*
 * Checks that DiskSafeWrapper, on start, reopens the disk safes whose pointers are marked open,
 * and that shutdown stops it. The test builds a real safe in a temporary folder with one
 * unfinished recovery point and records it in the database as an open pointer. After start it
 * checks that the safe is not left checked out, that the unfinished point is gone and that the
 * pointer is still marked open.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskSafeWrapperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startReopensOpenSafesAndShutdownClosesThem() throws Exception {
		OMTestDatabase.start();
		DiskSafeManager manager = DiskSafeManager.getInstance();
		File ds = new File(tmp.getRoot(), "ds");
		DiskSafeMetaData md = manager.createDiskSafe(ds, EncryptionType.NONE);
		// A backup the last run left unfinished.
		md.newRecoveryPoint(RecoveryPoint.OSType.LINUX).close();
		// Returning the safe drops the reference that createDiskSafe took, so the wrapper starts
		// from a closed safe.
		manager.returnDiskSafe(ds, md);
		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setDiskSafePath(ds.getAbsolutePath());
		pointer.setDescription("wrapper-test safe");
		pointer.setOpen(true);
		EntityManagerFacade.persist(pointer);
		try {
			DiskSafeWrapper.getInstance().start();
			assertTrue(DiskSafeWrapper.getInstance().isStarted());
			assertEquals(0, manager.getReferenceCount(ds));
			// Opening the safe settled the unfinished recovery point (read here without the
			// manager, whose first open would settle it too).
			DiskSafeMetaData check = DiskSafeMetaData.open(ds, manager);
			assertEquals(0, check.getRecoveryPoints().size());
			check.close();
			assertTrue(EntityManagerFacade.find(DiskSafePointer.class, (Object) pointer.getId()).getOpen());
			DiskSafeWrapper.getInstance().shutdown();
			assertFalse(DiskSafeWrapper.getInstance().isStarted());
		} finally {
			// The pointer row is removed even when an assertion fails; the safe directory is
			// destroyed only after a passing run.
			EntityManagerFacade.remove(pointer);
		}
		manager.destroyDiskSafe(ds);
	}
}
