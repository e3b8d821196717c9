/*
 * Composite key of one data value of a task execution context, made of the owning context, joined
 * through its id column pair, and the map key string. Equality and hashing use the context's id
 * rather than the context object. Keys built from different context instances with the same id and
 * the same map key therefore match.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

/**
 * Key of one context data value: the owning context and the map key.
 */
@Embeddable
public class TaskExecutionContextDataID implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "mapKey")
	String mapKey;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost") })
	TaskExecutionContext taskExecutionContext;

	public TaskExecutionContextDataID() {
	}

	public TaskExecutionContextDataID(TaskExecutionContext taskExecutionContext, String mapKey) {
		this.taskExecutionContext = taskExecutionContext;
		this.mapKey = mapKey;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaskExecutionContextDataID)) {
			return false;
		}
		TaskExecutionContextDataID other = (TaskExecutionContextDataID) obj;
		// A null context and a context with a null id both count as a null id; a null id, like a
		// null mapKey, equals only another null.
		Object contextId = taskExecutionContext == null ? null : taskExecutionContext.getId();
		Object otherContextId = other.taskExecutionContext == null ? null : other.taskExecutionContext.getId();
		return (contextId == null ? otherContextId == null : contextId.equals(otherContextId))
				&& (mapKey == null ? other.mapKey == null : mapKey.equals(other.mapKey));
	}

	@Override
	public int hashCode() {
		// For a context id hash h and the map key "size", the result is 31 * (31 + h) +
		// "size".hashCode(). A missing context or id counts as 0, which agrees with equals.
		int result = 31 + (taskExecutionContext == null || taskExecutionContext.getId() == null ? 0 : taskExecutionContext.getId().hashCode());
		return 31 * result + (mapKey == null ? 0 : mapKey.hashCode());
	}
}
