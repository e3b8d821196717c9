package com.dalralin.backup.server.om.entity;

import java.util.Set;

/**
 * A set of permissions granted on one agent, to a user or to a group.
 */
public interface AgentPermission {
	Agent getAgent();

	void setAgent(Agent agent);

	/**
	 * When FULL is in the set, it covers every other permission.
	 */
	Set<GrantedAgentPermission> getPermissions();

	void setPermissions(Set<GrantedAgentPermission> permissions);
}
