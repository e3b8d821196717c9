/*
 * Creates, updates and looks up User entities, storing passwords only in the form hashPassword
 * produces, and works out which agents a user may reach for a given permission. Every password
 * path (create, change, set properties, test) runs the plain text through the same hashPassword,
 * so stored and tested values are comparable. Agent access merges the user's own per-agent grants
 * with grants from the user's groups, and a user-level entry decides first. Persistence failures
 * become a UserException with one of the message keys below.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.GrantedAgentPermission;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.entity.UserAgentPermission;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

public class UserFacade {
	protected static EntityManagerFacade emf = null;

	@I18NMessage("Could not load SHA-1 digest to encrypt password")
	public static final String ERROR_LOADING_PASSWORD_DIGEST = "Errors.Main.could-not-load-password-digest";
	@I18NMessage("Could not create user")
	public static final String COULD_NOT_CREATE_USER = "Errors.Main.could-not-create-user";
	@I18NMessage("Could not save new password to user")
	public static final String COULD_NOT_SAVE_USER_PASSWORD = "Errors.Main.could-not-save-user-password";
	@I18NMessage("Could not set user properties")
	public static final String COULD_NOT_SET_USER_PROPERTIES = "Errors.Main.could-not-set-user-properties";

	/**
	 * Creates one instance on the first call and returns that same instance afterwards.
	 */
	protected static EntityManagerFacade getEntityManagerFacade() {
		if (emf == null) {
			emf = new EntityManagerFacade();
		}
		return emf;
	}

	/**
	 * Persists a new user with the hashed password and returns that same object; the plain
	 * password is not kept on it.
	 */
	public static User createUser(final String username, final String password) throws UserException {
		String encryptedPassword = hashPassword(password);

		final User user = new User(username, encryptedPassword);
		try {
			EntityManagerFacade.persist(user);
		} catch (PersistenceException e) {
			throw new UserException(e, COULD_NOT_CREATE_USER);
		}
		return user;
	}

	/**
	 * Hashes into the passed user before merging, so the caller's object is changed even if the
	 * merge fails; the merged copy is what is returned.
	 */
	public static User changePassword(final User user,
			final String newPassword) throws UserException {
		user.setPassword(hashPassword(newPassword));
		User updatedUser;
		try {
			updatedUser = EntityManagerFacade.merge(user);
		} catch (PersistenceException e) {
			throw new UserException(e, COULD_NOT_SAVE_USER_PASSWORD);
		}
		return updatedUser;
	}

	/**
	 * Hashes the candidate and compares it with the stored value using equals; a different hash,
	 * or a user whose password is null, gives false.
	 */
	public static Boolean testPassword(final User user,
			final String testPassword) {
		final String testEncryPassword = hashPassword(testPassword);
		if (testEncryPassword.equals(user.getPassword())) {
			return true;
		}
		return false;
	}

	public static String hashPassword(final String password) {
		PasswordEncoder pe = new PasswordEncoder();
		return pe.encodePassword(password, null);
	}

	public static void setUserProperties(final User user, final String newUserName)
			throws UserException {
		setUserProperties(user, newUserName, null);
	}

	/**
	 * A null, empty or all-whitespace new password leaves the stored password unchanged, while the
	 * username is set in every case. Example: "  " trims to "", so the password is kept. The
	 * two-argument overload passes null here.
	 */
	public static void setUserProperties(final User user, final String newUserName,
			final String newPassword) throws UserException {
		final String encryNewPassword;
		if (newPassword == null || newPassword.trim().equals("")) {
			encryNewPassword = null;
		} else {
			encryNewPassword = hashPassword(newPassword);
		}

		user.setUsername(newUserName);
		if (encryNewPassword != null) {
			user.setPassword(encryNewPassword);
		}
		try {
			EntityManagerFacade.merge(user);
		} catch (PersistenceException e) {
			throw new UserException(e, COULD_NOT_SET_USER_PROPERTIES);
		}
	}

	/**
	 * Returns the first user whose username equals the argument, or null when none match. If
	 * usernames repeat, which one comes first depends on the query's order.
	 */
	public static User getUser(final String username) {
		QueryParameter qp = new QueryParameter<String>(
				"username", "username",
				username, QueryComparisonOperator.EQUAL);

		List<User> userList = EntityManagerFacade.findByQueryParameter(User.class, qp);
		if (userList.isEmpty()) {
			return null;
		} else {
			return userList.get(0);
		}
	}
	
	/**
	 * Each of these wrappers picks one permission for getAgentsWithPermission; FULL also satisfies
	 * each of them.
	 */
	public static List<Agent> getEditableAgents(User u) {
		return UserFacade.getAgentsWithPermission(u, GrantedAgentPermission.AGENT);
	}
	
	public static List<Agent> getAgentsWithDiskSafePermissions(User u) {
		return UserFacade.getAgentsWithPermission(u, GrantedAgentPermission.DISK_SAFE);
	}
	
	public static List<Agent> getAgentsWithPolicyPermissions(User u) {
		return UserFacade.getAgentsWithPermission(u, GrantedAgentPermission.POLICY);
	}
	
	public static List<Agent> getAgentsWithBrowsePermissions(User u) {
		return UserFacade.getAgentsWithPermission(u, GrantedAgentPermission.BROWSE);
	}
	
	public static List<Agent> getAgentsWithTaskHistoryPermissions(User u) {
		return UserFacade.getAgentsWithPermission(u, GrantedAgentPermission.TASK_HISTORY);
	}
	
	public static List<Agent> getAgentsWithUserPermissions(User u) {
		return UserFacade.getAgentsWithPermission(u, GrantedAgentPermission.USERS);
	}
	
	/**
	 * User-level grants come first: an agent in the user's own entries goes to agents if that
	 * entry has FULL or perm, and to denied otherwise. Group grants are then read only for agents
	 * in neither list, so a user entry without the permission blocks any group grant for that
	 * agent. Example: the user holds {BROWSE} on agent A and a group holds {POLICY} on A; asking
	 * for POLICY puts A in denied and leaves it out of the result. An agent granted by two groups
	 * is added once, because the second grant finds it already in agents.
	 */
	protected static List<Agent> getAgentsWithPermission(User u, GrantedAgentPermission perm) {
		u = EntityManagerFacade.find(User.class, u.getId());
		List<Agent> agents = new ArrayList<Agent>();
		List<Agent> denied = new ArrayList<Agent>();
		
		for (UserAgentPermission uap : u.getUserAgentPermissions()) {
			final Set<GrantedAgentPermission> perms = uap.getPermissions();
			if (perms.contains(GrantedAgentPermission.FULL) || perms.contains(perm)) {
				agents.add(uap.getAgent());
			} 
			
			if (!perms.contains(GrantedAgentPermission.FULL) && !perms.contains(perm)) {
				denied.add(uap.getAgent());
			}
		}
		
		if (!u.getGroups().isEmpty()) {
			Iterator groups = u.getGroups().iterator();
			while (groups.hasNext()) {
				Group g = (Group) groups.next();
				for (GroupAgentPermission gap : g.getGroupAgentPermissions()) {
					if (agents.contains(gap.getAgent()) || denied.contains(gap.getAgent())) {
						continue;
					}
					
					final Set<GrantedAgentPermission> perms = gap.getPermissions();
					if (perms.contains(GrantedAgentPermission.FULL) || perms.contains(perm)) {
						agents.add(gap.getAgent());
					} 
				}
			}
		}
		
		return agents;		
	}
}
