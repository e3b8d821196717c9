/*
 * Stores one merged recovery point, keyed by a composite id built from the owning execution
 * context and the recovery point's number, with an optional creation timestamp.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

@Entity
public class MergedRecoveryPoint implements Serializable, BaseEntity<MergedRecoveryPointID> {

	static final long serialVersionUID = 1L;

	@EmbeddedId
	protected MergedRecoveryPointID id;

	@Column
	protected Date createdOnTimestamp;

	public MergedRecoveryPoint() {
		super();
	}

	/**
	 * Each constructor chains to the shorter one, so the id is always built before the timestamp
	 * is set; the no-argument form leaves both null.
	 */
	public MergedRecoveryPoint(TaskExecutionContext context, Long recoveryPointId) {
		this();
		this.id = new MergedRecoveryPointID(context, recoveryPointId);
	}

	public MergedRecoveryPoint(TaskExecutionContext context, Long recoveryPointId, Date createdOnTimestamp) {
		this(context, recoveryPointId);
		this.createdOnTimestamp = createdOnTimestamp;
	}

	@Override
	public MergedRecoveryPointID getId() {
		return id;
	}

	public void setId(MergedRecoveryPointID id) {
		this.id = id;
	}

	public Date getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}

	public void setCreatedOnTimestamp(Date createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}
}
