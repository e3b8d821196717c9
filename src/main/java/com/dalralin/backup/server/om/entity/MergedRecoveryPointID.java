/*
 * Composite key of a merged recovery point, made of a reference to a task execution context and a
 * recovery point number. toString joins the context's UUID and the number with a colon. fromString
 * splits that text at the last colon and builds a context holding only the parsed UUID. Because
 * equals and hashCode compare the context by its id rather than by object identity, a key rebuilt
 * from text matches one loaded with a full context.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

/**
 * Key of a merged recovery point: the context that merged it and the recovery point's id. The text
 * form is "contextUUID:recoveryPointId", which fromString reads back.
 */
@Embeddable
public class MergedRecoveryPointID implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast"),
			@JoinColumn(name = "taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost") })
	protected TaskExecutionContext taskExecutionContext;

	@Column(name = "recoveryPointId")
	protected Long recoveryPointId;

	public MergedRecoveryPointID() {
	}

	public MergedRecoveryPointID(TaskExecutionContext taskExecutionContext, Long recoveryPointId) {
		this.taskExecutionContext = taskExecutionContext;
		this.recoveryPointId = recoveryPointId;
	}

	/**
	 * The context is only a stand-in carrying the id, enough to look the row up.
	 */
	public static MergedRecoveryPointID fromString(String idText) {
		// The last colon is taken, and the canonical UUID text holds hyphens but no colon, so text
		// ending in ":42" gives recovery point 42. Text with no colon gives -1 here, and
		// substring(0, -1) throws StringIndexOutOfBoundsException; a non-numeric suffix throws
		// NumberFormatException.
		int split = idText.lastIndexOf(':');
		return new MergedRecoveryPointID(new TaskExecutionContext(UUID.fromString(idText.substring(0, split))),
				Long.valueOf(idText.substring(split + 1)));
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public Long getRecoveryPointId() {
		return recoveryPointId;
	}

	@Override
	public String toString() {
		return taskExecutionContext.getId() + ":" + recoveryPointId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MergedRecoveryPointID)) {
			return false;
		}
		MergedRecoveryPointID other = (MergedRecoveryPointID) obj;
		// A missing context and a context without an id both count as a null id, which equals only
		// another null id; the same rule holds for recoveryPointId.
		Object contextId = taskExecutionContext == null ? null : taskExecutionContext.getId();
		Object otherContextId = other.taskExecutionContext == null ? null : other.taskExecutionContext.getId();
		return (contextId == null ? otherContextId == null : contextId.equals(otherContextId))
				&& (recoveryPointId == null ? other.recoveryPointId == null : recoveryPointId.equals(other.recoveryPointId));
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, with 0 for a missing part, so equal keys hash alike. For
		// a context id hash h and recovery point 42, the result is 31 * (31 + h) + 42.
		int result = 31 + (taskExecutionContext == null || taskExecutionContext.getId() == null ? 0 : taskExecutionContext.getId().hashCode());
		return 31 * result + (recoveryPointId == null ? 0 : recoveryPointId.hashCode());
	}
}
