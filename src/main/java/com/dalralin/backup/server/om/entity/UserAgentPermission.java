/*
 * Records which permissions one user holds on one agent, as a set of GrantedAgentPermission values
 * kept in a single column. Each record gets a random UUID at construction. Equality and hashing,
 * however, use only the user and agent pair, so two records for the same pair compare equal
 * whatever their ids or permissions.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class UserAgentPermission implements BaseEntity<UUID>, AgentPermission {
	static final long serialVersionUID = 1L;
	@EmbeddedId
	@AttributeOverrides(value = {
			@AttributeOverride(name = "leastSignificantBits", column = @javax.persistence.Column(name = "userAgentPermissionIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @javax.persistence.Column(name = "userAgentPermissionIDMost")) })
	protected UUID id;

	/**
	 * The join references agentIDLeast and agentIDMost on the User side, the same key columns
	 * Volume's user join table uses.
	 */
	@ManyToOne(optional = false)
	@JoinColumns(value = {
			@JoinColumn(name = "userIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "userIDMost", referencedColumnName = "agentIDMost")
	})
	protected User user;

	/**
	 * Unlike user, this association is not marked non-optional, so a record may be saved without
	 * an agent.
	 */
	@ManyToOne
	@JoinColumns(value = {
			@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost")
	})
	protected Agent agent;

	/**
	 * The whole permission set is held in one column of length 32672.
	 */
	@Column(length = 32672)
	protected HashSet<GrantedAgentPermission> permissions = new HashSet<GrantedAgentPermission>();

	public UserAgentPermission() {
		this(null);
	}
	
	/**
	 * Calls this() first, so the random id is assigned before user and agent are set.
	 */
	public UserAgentPermission(User user, Agent agent) {
		this();
		this.user = user;
		this.agent = agent;
	}
	
	public UserAgentPermission(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public Agent getAgent() {
		return agent;
	}

	@Override
	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	@Override
	public Set<GrantedAgentPermission> getPermissions() {
		return permissions;
	}

	@Override
	public void setPermissions(Set<GrantedAgentPermission> permission) {
		// Copies into a new HashSet, so later changes to the caller's set do not reach this
		// record. A null argument throws NullPointerException.
		this.permissions = new HashSet<GrantedAgentPermission>(permission);
	}

	@Override
	public boolean equals(java.lang.Object object) {
		if (object == null) {
			return false;
		}
		if (!(object instanceof UserAgentPermission)) {
			return false;
		}
		UserAgentPermission other = (UserAgentPermission) object;
		// Null-safe comparison in which two nulls match but a null and a non-null do not. For
		// example, both agents null and equal users gives true.
		boolean agentDoesntMatch = (agent == null && other.agent != null) || (agent != null && !agent.equals(other.agent));
		boolean userDoesntMatch = (user == null && other.user != null) || (user != null && !user.equals(other.user));
		return !userDoesntMatch && !agentDoesntMatch;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, so equal records hash alike; a null
		// field counts as 0.
		return 31 * (user == null ? 0 : user.hashCode()) + (agent == null ? 0 : agent.hashCode());
	}
}
