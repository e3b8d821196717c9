/*
 * Exercises the static persistence facade against the test database that OMTestDatabase starts
 * once and all test classes share. It covers building the factory when several threads arrive at
 * once, save/find/merge/remove, listing, paging and counting by QueryParameter, the default agent
 * and user look-ups, refused duplicates raised as PersistenceException, long serialized columns,
 * and equality of records loaded twice. Each test removes the rows it makes, mostly in finally
 * blocks. Rows that others refer to are removed last, or their removal is checked for what it
 * deletes with them.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.BaseTask;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.persistence.EntityManagerFactory;
import javax.persistence.NonUniqueResultException;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class EntityManagerFacadeTest {

	@BeforeClass
	public static void startDatabase() throws Exception {
		// start is synchronized and does nothing once Derby runs, so every test class can call it.
		OMTestDatabase.start();
	}

	/**
	 * The description is set per agent because two agents with the same description are refused
	 * (see refusedDuplicateIsPersistenceException).
	 */
	private static Agent agent(String hostname, String description) {
		Agent agent = new Agent(hostname, 1167);
		agent.setDescription(description);
		return agent;
	}

	@Test
	public void firstUseFromSeveralThreadsBuildsOneFactory() throws Exception {
		// As at the start, when the cache threads and the scheduler reach the object model at once.
		Field emf = EntityManagerFacade.class.getDeclaredField("emf");
		// emf is a private static field, so it must be made accessible, and its owner argument is
		// null.
		emf.setAccessible(true);
		// Clearing the factory makes the next getEntityManager build it again, and the three
		// threads below compete to do so.
		emf.set(null, null);
		// The latch holds every submitted thread until all three wait on it, so their first calls
		// overlap.
		CountDownLatch go = new CountDownLatch(1);
		ExecutorService threads = Executors.newFixedThreadPool(3);
		List<Future<EntityManagerFactory>> factories = new ArrayList<Future<EntityManagerFactory>>();
		for (int i = 0; i < 3; i++) {
			factories.add(threads.submit(() -> {
				go.await();
				return EntityManagerFacade.getEntityManager().getEntityManagerFactory();
			}));
		}
		// Releases all three threads at once.
		go.countDown();
		for (Future<EntityManagerFactory> factory : factories) {
			EntityManagerFactory built = factory.get();
			// Every thread must hold the one factory now in the field; a second build would leave
			// some thread with a different object.
			assertSame(emf.get(null), built);
		}
		// Without shutdown the pool's threads would stay alive after the test.
		threads.shutdown();
	}

	@Test
	public void saveUpdateFindDelete() throws Exception {
		Agent agent = agent("crud-host", "crud agent");
		// persist assigns the id that the calls below read back.
		EntityManagerFacade.persist(agent);

		// The id's text form is also accepted as a key.
		Agent found = EntityManagerFacade.find(Agent.class, agent.getId().toString());
		assertEquals("crud-host", found.getHostname());

		found.setHostname("crud-host-2");
		EntityManagerFacade.merge(found);
		// The (Object) cast picks the overload that takes the key itself rather than its text.
		assertEquals("crud-host-2", EntityManagerFacade.find(Agent.class, (Object) agent.getId()).getHostname());

		EntityManagerFacade.remove(found);
		// A removed row is found as null, not as an exception.
		assertNull(EntityManagerFacade.find(Agent.class, (Object) agent.getId()));
	}

	@Test
	public void listPageOrderAndCountByQueryParameters() throws Exception {
		List<Agent> agents = Arrays.asList(agent("list-b", "list 1"), agent("list-c", "list 2"), agent("list-a", "list 3"));
		// Only list-c gets an exponent, so the null-exponent filter below matches just list-a and
		// list-b.
		agents.get(1).setPublicExponent(65537L);
		EntityManagerFacade.persistAll(agents);
		try {
			// All three hostnames are lower case, yet the tests expect the upper-case pattern to
			// match them, so the trailing true must make the match ignore case.
			QueryParameter<String> like = new QueryParameter<String>("hostname", "hostname", "LIST-%", QueryComparisonOperator.LIKE, true);

			assertEquals(3, EntityManagerFacade.findByQueryParameter(Agent.class, like).size());
			assertEquals(Long.valueOf(3), EntityManagerFacade.getEntityCount(Agent.class, like));

			// Descending order is list-c, list-b, list-a; skipping 1 and taking 2 gives list-b
			// then list-a.
			List<Agent> page = EntityManagerFacade.findByQueryParameter(Agent.class, like, 1, 2, QueryOrderByType.DESC, "hostname");
			assertEquals(Arrays.asList("list-b", "list-a"), Arrays.asList(page.get(0).getHostname(), page.get(1).getHostname()));

			// A null value with EQUAL becomes IS NULL and is not bound.
			Collection<QueryParameter<?>> both = new ArrayList<QueryParameter<?>>();
			both.add(like);
			both.add(new QueryParameter<Long>("publicExponent", "publicExponent", null, QueryComparisonOperator.EQUAL));
			List<Agent> noKey = EntityManagerFacade.findByQueryParameters(Agent.class, QueryLogicalOperator.AND, both, null,
					QueryOrderByType.ASC, "hostname");
			// list-c drops out because its exponent is set; ascending order puts list-a first.
			assertEquals(Arrays.asList("list-a", "list-b"), Arrays.asList(noKey.get(0).getHostname(), noKey.get(1).getHostname()));
			// The count applies the same two parameters with AND and gets the same 2 rows.
			assertEquals(Long.valueOf(2), EntityManagerFacade.getEntityCount(Agent.class, QueryLogicalOperator.AND, both));

			// The description is unique, so exactly one agent matches.
			assertEquals("list-c", EntityManagerFacade.getSingleResultForQueryParameter(Agent.class,
					new QueryParameter<String>("description", "description", "list 2", QueryComparisonOperator.EQUAL)).getHostname());
			// No match gives null rather than an exception.
			assertNull(EntityManagerFacade.getSingleResultForQueryParameter(Agent.class,
					new QueryParameter<String>("description", "description", "none", QueryComparisonOperator.EQUAL)));
		} finally {
			// Runs even when an assertion fails, so the shared database keeps no list agents.
			for (Agent agent : agents) {
				EntityManagerFacade.remove(agent);
			}
		}
	}

	@Test
	public void defaultAgentAndDefaultUser() throws Exception {
		// Both look-ups need the only match in the database, which the test classes share: local
		// agents left by other classes go first; users of other classes are left in place.
		int otherUsers = EntityManagerFacade.findAll(User.class).size();
		for (Agent agent : EntityManagerFacade.findByQueryParameter(Agent.class,
				new QueryParameter<String>("hostname", "hostname", "127.0.0.1", QueryComparisonOperator.EQUAL))) {
			EntityManagerFacade.remove(agent);
		}
		assertNull(EntityManagerFacade.getDefaultAgent());
		// Only with no users at all can the default user be null.
		if (otherUsers == 0) {
			assertNull(EntityManagerFacade.getDefaultUser());
		}

		// Now the single agent with the local hostname.
		Agent local = agent("127.0.0.1", "default agent");
		EntityManagerFacade.persist(local);

		// As Main creates the admin: merging a new user inserts its authorities.
		User admin = new User();
		admin.setUsername("om-admin");
		List<Authority> authorities = new ArrayList<Authority>();
		// The authority refers back to the user, and the two are saved together by the merge
		// below.
		authorities.add(new Authority(admin, Authority.AllowedAuthority.ADMIN.getRoleName()));
		admin.setGrantedAuthorities(authorities);
		EntityManagerFacade.merge(admin);
		User second = new User("om-second", "hash");
		// Kept outside the try so the authority can be looked up after its user is removed.
		Long authorityId = null;
		try {
			assertEquals(local, EntityManagerFacade.getDefaultAgent());
			if (otherUsers == 0) {
				assertEquals(admin, EntityManagerFacade.getDefaultUser());
			}
			User user = EntityManagerFacade.find(User.class, (Object) admin.getId());
			assertEquals(1, user.getGrantedAuthorities().size());
			authorityId = user.getGrantedAuthorities().get(0).getId();
			// The ADMIN authority makes the user a super user.
			assertTrue(user.isSuperUser());

			// With two users the look-up has no single match; this holds whether or not other
			// classes left users.
			EntityManagerFacade.persist(second);
			try {
				EntityManagerFacade.getDefaultUser();
				fail("two users");
			} catch (NonUniqueResultException e) {
			}
		} finally {
			// Removed in reverse order of creation.
			EntityManagerFacade.remove(second);
			EntityManagerFacade.remove(admin);
			EntityManagerFacade.remove(local);
		}
		// The user's authorities are deleted with it.
		assertNull(EntityManagerFacade.find(Authority.class, (Object) authorityId));
	}

	@Test
	public void refusedDuplicateIsPersistenceException() throws Exception {
		Agent first = agent("dup-1", "same description");
		// The first agent with this description is stored normally.
		EntityManagerFacade.persist(first);
		try {
			EntityManagerFacade.persist(agent("dup-2", "same description"));
			fail("duplicate description saved");
		} catch (PersistenceException e) {
			// persist reports the refusal under its own message key.
			assertEquals("Errors.OM.could-not-persist-entity", e.getMsgKey());
		}
		try {
			EntityManagerFacade.merge(agent("dup-3", "same description"));
			fail("duplicate description merged");
		} catch (PersistenceException e) {
			// merge of a new agent with the same description is refused under the merge key.
			assertEquals("Errors.OM.could-not-merge-entity", e.getMsgKey());
		}
		// Only the first agent needs removing.
		EntityManagerFacade.remove(first);
		assertNull(EntityManagerFacade.find(Agent.class, (Object) first.getId()));
	}

	@Test
	public void serializedColumnsHoldLongValues() throws Exception {
		Agent agent = agent("long-host", "long values");
		// 2^2047 + 1, a 2048-bit number, far longer than a short column would hold.
		BigInteger modulus = BigInteger.ONE.shiftLeft(2047).add(BigInteger.ONE);
		agent.setModulus(modulus);
		User user = new User("long-user", null);
		UserAgentPermission permission = new UserAgentPermission(user, agent);
		permission.setPermissions(EnumSet.allOf(GrantedAgentPermission.class));
		TaskExecutionContext context = new TaskExecutionContext();
		// 400 characters as the status parameter.
		context.setRunningStatus("status", StringUtils.repeat("x", 400));
		context.setAgent(agent);

		// The agent and user are saved before the permission and context that refer to them.
		EntityManagerFacade.persist(agent);
		EntityManagerFacade.persist(user);
		EntityManagerFacade.persist(permission);
		EntityManagerFacade.persist(context);

		assertEquals(modulus, EntityManagerFacade.find(Agent.class, (Object) agent.getId()).getModulus());
		assertEquals(EnumSet.allOf(GrantedAgentPermission.class),
				EntityManagerFacade.find(UserAgentPermission.class, (Object) permission.getId()).getPermissions());
		ArrayList<Serializable> params = EntityManagerFacade.find(TaskExecutionContext.class, (Object) context.getId()).getRunningStatusParameters();
		// The whole 400-character string comes back.
		assertEquals(400, ((String) params.get(0)).length());

		// The context and user are removed first; the agent goes last and takes its permission
		// with it.
		EntityManagerFacade.remove(context);
		EntityManagerFacade.remove(user);
		// The agent's permissions are deleted with it.
		EntityManagerFacade.remove(agent);
		assertNull(EntityManagerFacade.find(UserAgentPermission.class, (Object) permission.getId()));
	}

	@Test
	public void removingAnAlertKeepsItsRun() throws Exception {
		TaskExecutionContext context = new TaskExecutionContext();
		// alert builds the alert from the context, and addTaskAlert attaches it; both alerts are
		// saved by persisting the context.
		TaskAlert kept = context.alert("kept-alert");
		TaskAlert removed = context.alert("removed-alert");
		context.addTaskAlert(kept);
		context.addTaskAlert(removed);
		EntityManagerFacade.persist(context);

		// Only one alert is removed; the context and the other alert must stay.
		EntityManagerFacade.remove(removed);

		TaskExecutionContext found = EntityManagerFacade.find(TaskExecutionContext.class, (Object) context.getId());
		assertEquals(1, found.getTaskAlertCollection().size());
		assertEquals(kept.getId(), found.getTaskAlertCollection().iterator().next().getId());
		// The remaining alert is removed before its context.
		EntityManagerFacade.remove(kept);
		EntityManagerFacade.remove(context);
	}

	@Test
	public void recordsLoadedTwiceAreOneInHashedCollections() throws Exception {
		TaskInstance task = new TaskInstance();
		task.setName("hash task");
		task.setTaskClass(BaseTask.class);
		Agent agent = agent("hash-host", "hash agent");
		User user = new User("hash-user", null);
		UserAgentPermission permission = new UserAgentPermission(user, agent);
		TaskExecutionContext context = new TaskExecutionContext();
		TaskLogMessage message = context.info("hash-message");
		// Messages and alerts not saved yet have no id; comparing them must not throw.
		List<TaskLogMessage> messages = new ArrayList<TaskLogMessage>(Arrays.asList(context.info("other"), message));
		// remove relies on equals, which must work while both messages still have null ids.
		assertTrue(messages.remove(message));
		TaskAlert alert = context.alert("hash-alert");
		List<TaskAlert> alerts = new ArrayList<TaskAlert>(Arrays.asList(context.alert("other"), alert));
		// The same holds for alerts, through contains.
		assertTrue(alerts.contains(alert));

		// Saved in dependency order: agent and user before the permission, context before the
		// message.
		EntityManagerFacade.persist(task);
		EntityManagerFacade.persist(agent);
		EntityManagerFacade.persist(user);
		EntityManagerFacade.persist(permission);
		EntityManagerFacade.persist(context);
		EntityManagerFacade.persist(message);
		try {
			// Two finds give two loaded copies; a set of size 1 shows equals and hashCode agree on
			// them.
			assertEquals(1, new HashSet<Object>(Arrays.asList(EntityManagerFacade.find(TaskInstance.class, (Object) task.getId()),
					EntityManagerFacade.find(TaskInstance.class, (Object) task.getId()))).size());
			assertEquals(1, new HashSet<Object>(Arrays.asList(EntityManagerFacade.find(UserAgentPermission.class, (Object) permission.getId()),
					EntityManagerFacade.find(UserAgentPermission.class, (Object) permission.getId()))).size());
			assertEquals(1, new HashSet<Object>(Arrays.asList(EntityManagerFacade.find(TaskLogMessage.class, (Object) message.getId()),
					EntityManagerFacade.find(TaskLogMessage.class, (Object) message.getId()))).size());
		} finally {
			// Removed in reverse order of saving.
			EntityManagerFacade.remove(message);
			EntityManagerFacade.remove(context);
			EntityManagerFacade.remove(user);
			EntityManagerFacade.remove(agent);
			EntityManagerFacade.remove(task);
		}
	}
}
