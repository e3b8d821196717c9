/*
 * Extends a task instance with the agent it applies to, joined through the agent's two id columns.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class AgentTaskInstance extends TaskInstance {
	private static final long serialVersionUID = 1L;

	/**
	 * Optional and eagerly loaded, so a loaded task carries its agent, or null, without a later
	 * fetch.
	 */
	@ManyToOne(optional = true, fetch = FetchType.EAGER)
	@JoinColumns(value = {
		@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast", nullable = true),
		@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost", nullable = true) })
	protected Agent agent;

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}
}
