/*
 * Checks UserFacade's password storage and change, renaming, and refusal of a taken name. It also
 * checks how the agent lists for each permission combine a user's own grants with those of the
 * user's groups. Grants are built by the grant helpers as permission rows added to a user's or
 * group's collection, then saved with persist or merge. Lists are compared as sets of agent ids,
 * so order and entity identity don't matter.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserFacadeTest {

	@BeforeClass
	public static void layers() throws Exception {
		FacadeLayers.start();
	}

	@Test
	public void createsChecksAndRenamesUsers() throws Exception {
		String name = FacadeLayers.unique("user");
		User user = UserFacade.createUser(name, "first");
		// Stored as the SHA-1 of the password in hex, as the web interface's login checks it.
		String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("first".getBytes("UTF-8"))));
		assertEquals(sha1, UserFacade.getUser(name).getPassword());
		assertTrue(UserFacade.testPassword(user, "first"));
		assertFalse(UserFacade.testPassword(user, "second"));

		UserFacade.changePassword(UserFacade.getUser(name), "second");
		assertTrue(UserFacade.testPassword(UserFacade.getUser(name), "second"));

		// A rename with no or a blank password keeps the password.
		UserFacade.setUserProperties(UserFacade.getUser(name), name + "-renamed");
		assertNull(UserFacade.getUser(name));
		UserFacade.setUserProperties(UserFacade.getUser(name + "-renamed"), name + "-renamed", " ");
		assertTrue(UserFacade.testPassword(UserFacade.getUser(name + "-renamed"), "second"));
		// A non-blank password in the three-argument form is set. The original name is free again
		// after the first rename, so the user can take it back.
		UserFacade.setUserProperties(UserFacade.getUser(name + "-renamed"), name, "third");
		assertTrue(UserFacade.testPassword(UserFacade.getUser(name), "third"));
	}

	@Test
	public void agentsFollowUserThenGroupPermissions() throws Exception {
		Agent full = FacadeLayers.agent(), browse = FacadeLayers.agent(), policy = FacadeLayers.agent(),
				groupOnly = FacadeLayers.agent(), none = FacadeLayers.agent();
		Group group = new Group(FacadeLayers.unique("group"));
		// The group's grant of the policy agent is ignored: the user's own row for it decides.
		grant(group, policy, GrantedAgentPermission.BROWSE);
		grant(group, groupOnly, GrantedAgentPermission.BROWSE);
		EntityManagerFacade.persist(group);

		User user = UserFacade.createUser(FacadeLayers.unique("user"), "pw");
		grant(user, full, GrantedAgentPermission.FULL);
		grant(user, browse, GrantedAgentPermission.BROWSE);
		grant(user, policy, GrantedAgentPermission.POLICY);
		user.getGroups().add(group);
		EntityManagerFacade.merge(user);

		// For example, the browse list holds full and browse from the user's own rows plus
		// groupOnly from the group. policy is missing because the user's POLICY row outweighs the
		// group's BROWSE row. full appears in every list, while the edit, disk safe, task history
		// and user lists hold nothing else.
		assertEquals(ids(full, browse, groupOnly), ids(UserFacade.getAgentsWithBrowsePermissions(user)));
		assertEquals(ids(full, policy), ids(UserFacade.getAgentsWithPolicyPermissions(user)));
		assertEquals(ids(full), ids(UserFacade.getEditableAgents(user)));
		assertEquals(ids(full), ids(UserFacade.getAgentsWithDiskSafePermissions(user)));
		assertEquals(ids(full), ids(UserFacade.getAgentsWithTaskHistoryPermissions(user)));
		assertEquals(ids(full), ids(UserFacade.getAgentsWithUserPermissions(user)));
		// The agent none has no row for the user or the group, so it appears in no list.
		assertFalse(ids(UserFacade.getAgentsWithBrowsePermissions(user)).contains(none.getId()));
	}

	@Test
	public void refusesATakenUserName() throws Exception {
		String name = FacadeLayers.unique("user");
		UserFacade.createUser(name, "pw");
		try {
			// The second create with the same name throws a UserException with the create key. The
			// first user's password "pw" still works, so the failed create did not overwrite it.
			UserFacade.createUser(name, "other");
			fail();
		} catch (UserException e) {
			assertEquals(UserFacade.COULD_NOT_CREATE_USER, e.getMsgKey());
		}
		assertTrue(UserFacade.testPassword(UserFacade.getUser(name), "pw"));
	}

	private static void grant(User user, Agent agent, GrantedAgentPermission permission) {
		// Each call adds a new row holding one permission to the owner's collection without saving
		// it. The caller persists the group or merges the user afterwards.
		UserAgentPermission row = new UserAgentPermission(user, agent);
		row.getPermissions().add(permission);
		user.getUserAgentPermissions().add(row);
	}

	private static void grant(Group group, Agent agent, GrantedAgentPermission permission) {
		GroupAgentPermission row = new GroupAgentPermission(group, agent);
		row.getPermissions().add(permission);
		group.getGroupAgentPermissions().add(row);
	}

	private static Set<Object> ids(Agent... agents) {
		return ids(Arrays.asList(agents));
	}

	private static Set<Object> ids(List<Agent> agents) {
		Set<Object> ids = new HashSet<Object>();
		for (Agent agent : agents) {
			ids.add(agent.getId());
		}
		return ids;
	}
}
