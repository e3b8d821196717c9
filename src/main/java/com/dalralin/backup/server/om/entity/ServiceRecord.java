/*
 * Holds one piece of service data as text under a numeric object type, with a random UUID as its
 * id; the named query serviceRecord.getByObjectType selects records whose type equals the
 * objectTypeParm parameter.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;

/**
 * One stored piece of service data, found by its object type.
 */
@Entity
@NamedQuery(name = "serviceRecord.getByObjectType", query = "SELECT x FROM ServiceRecord AS x WHERE x.objectType = :objectTypeParm")
public class ServiceRecord implements BaseEntity<UUID> {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	@AttributeOverrides({
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "serviceRecordIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "serviceRecordIDMost")) })
	protected UUID id;

	/**
	 * Being a primitive long, an unset type is saved as 0, never as null, and the named query
	 * compares against that value.
	 */
	@Column(nullable = false)
	protected long objectType;

	/**
	 * At most 32672 characters fit in this column, so longer service data can not be stored in one
	 * record.
	 */
	@Column(length = 32672)
	protected String object;

	/**
	 * A new record gets a random id, so merging it inserts a row.
	 */
	public ServiceRecord() {
		this.id = UUID.randomUUID();
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public long getObjectType() {
		return objectType;
	}

	public void setObjectType(long objectType) {
		this.objectType = objectType;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}
}
