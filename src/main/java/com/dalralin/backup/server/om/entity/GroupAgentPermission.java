/*
 * Links one group to one agent with a set of granted permissions, as a persistent entity with its
 * own random UUID id. The group is required and joined through the group's id column pair. The
 * agent is joined through the agent id column pair, and the mapping allows it to be null. The
 * permission field is declared as HashSet, and the setter copies any incoming Set into one, so the
 * column always receives that type.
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

/**
 * Grants one group a set of permissions on one agent.
 */
@Entity
public class GroupAgentPermission implements BaseEntity<UUID>, AgentPermission {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	@AttributeOverrides({
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "groupAgentPermissionIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "groupAgentPermissionIDMost")) })
	protected UUID id;

	/**
	 * Because optional is false, the group must be set before the row is saved; the no-argument
	 * constructor leaves it null.
	 */
	@ManyToOne(optional = false)
	@JoinColumns({
			@JoinColumn(name = "groupIDLeast", referencedColumnName = "groupIDLeast"),
			@JoinColumn(name = "groupIDMost", referencedColumnName = "groupIDMost") })
	protected Group group;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost") })
	protected Agent agent;

	/**
	 * The whole permission set is persisted serialized in one column.
	 */
	@Column(length = 32672)
	protected HashSet<GrantedAgentPermission> permissions = new HashSet<GrantedAgentPermission>();

	/**
	 * Each new row gets a random id, so merging a newly built object inserts a row rather than
	 * updating an existing one.
	 */
	public GroupAgentPermission() {
		this.id = UUID.randomUUID();
	}

	public GroupAgentPermission(Group group, Agent agent) {
		this();
		this.group = group;
		this.agent = agent;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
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
	public void setPermissions(Set<GrantedAgentPermission> permissions) {
		// Copying keeps the field a HashSet and stops later changes to the caller's set from
		// reaching this entity; a null argument throws NullPointerException from the HashSet
		// constructor.
		this.permissions = new HashSet<GrantedAgentPermission>(permissions);
	}
}
