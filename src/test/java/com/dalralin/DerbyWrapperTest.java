package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import org.junit.Test;

public class DerbyWrapperTest {

	@Test
	public void startsAgainOnExistingDatabase() throws Exception {
		OMTestDatabase.start();
		// The test database is started first, so DerbyWrapper meets an existing database.
		assertTrue(HibernateWrapper.getInstance().isStarted());
		// An existing database is opened with the password and its pointer table altered so that
		// pointers without an agent can be kept.
		DerbyWrapper.getInstance().start();
		assertTrue(DerbyWrapper.getInstance().isStarted());
		// No agent is set; a successful persist shows the altered table accepts that.
		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setDiskSafePath("/safes/no-agent");
		pointer.setDescription("no agent");
		EntityManagerFacade.persist(pointer);
		assertEquals(pointer, EntityManagerFacade.find(DiskSafePointer.class, (Object) pointer.getId()));
		EntityManagerFacade.remove(pointer);
	}
}
