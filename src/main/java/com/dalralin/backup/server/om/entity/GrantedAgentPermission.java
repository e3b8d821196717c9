package com.dalralin.backup.server.om.entity;

/**
 * What a user or group may do with an agent. FULL covers all the others. The names are stored
 * serialized, so they must not change.
 */
public enum GrantedAgentPermission {
	/**
	 * Enum serialization writes the names, so the order of the values does not matter to stored
	 * sets.
	 */
	FULL, AGENT, DISK_SAFE, POLICY, BROWSE, TASK_HISTORY, USERS
}
