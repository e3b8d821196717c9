/*
 * Checks the service-data records of GeneralServiceImpl, kept one per object type in the database,
 * and that the HOST_COUNT type answers with the agent count. The first test walks one type through
 * get, merge, update and remove; the second adds an agent and watches both counts rise by one.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.Agent;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeneralServiceImplTest {
	/**
	 * A type the test stores and removes itself, so it starts with no record.
	 */
	private static final long TYPE = 77L;

	@BeforeClass
	public static void startDatabase() throws Exception {
		OMTestDatabase.start();
	}

	@Test
	public void serviceRecordsAreKeptByType() throws Exception {
		GeneralService service = new GeneralServiceImpl();
		assertNull(service.getServiceData(TYPE, null));
		assertFalse(service.removeServiceData(TYPE));

		assertTrue(service.mergeServiceData(TYPE, "first"));
		// merge never overwrites a stored record
		assertFalse(service.mergeServiceData(TYPE, "second"));
		assertEquals("first", service.getServiceData(TYPE, null));

		assertTrue(service.updateServiceData(TYPE, "third"));
		assertEquals("third", service.getServiceData(TYPE, null));
		// After a merge and an update on the same type, there is still a single row for it.
		assertEquals(1, EntityManagerFacade.findByNamedQuery("serviceRecord.getByObjectType",
				java.util.Collections.<String, Object> singletonMap("objectTypeParm", TYPE)).size());

		assertTrue(service.removeServiceData(TYPE));
		assertNull(service.getServiceData(TYPE, null));
		// update of a missing type stores it
		assertTrue(service.updateServiceData(TYPE, "fourth"));
		assertEquals("fourth", service.getServiceData(TYPE, null));
		assertTrue(service.removeServiceData(TYPE));
	}

	@Test
	public void hostCountAnswersAgentCount() throws Exception {
		GeneralService service = new GeneralServiceImpl();
		// Counts are taken relative to this value, so agents already in the database do not
		// matter.
		int before = service.getAgentCount();
		Agent agent = new Agent("count-host", 1167);
		agent.setDescription("counted agent");
		EntityManagerFacade.persist(agent);
		try {
			assertEquals(before + 1, service.getAgentCount());
			// The count comes back as a decimal string; for example, 3 agents before gives "4".
			assertEquals(String.valueOf(before + 1), service.getServiceData(GeneralService.HOST_COUNT, null));
		} finally {
			EntityManagerFacade.remove(agent);
		}
	}
}
