/*
 * Records where a disk safe lives, as a path relative to an optional volume, and which agent it
 * belongs to, with open, enabled and deleted flags. Its UUID key is split into two columns that
 * task instances join on. getFullDiskSafePath joins the volume path and the relative path, and
 * getDiskSafeFile wraps that result as a File.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;
import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "agentIDLeast", "agentIDMost", "DESCRIPTION" }))
public class DiskSafePointer implements BaseEntity<UUID>, Serializable {
	static final long serialVersionUID = 1L;
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "diskSafePointerIDLeast")),
		@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "diskSafePointerIDMost")) })
	protected UUID id;
	// Uses the same two column names as Agent's id, so this reference and Agent's pointer
	// collection map the same foreign key.
	@ManyToOne(optional = true)
	@JoinColumns(value = {
		@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast", nullable = true, updatable = true),
		@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost", nullable = true, updatable = true) })
	protected Agent agent;
	@ManyToOne(optional = true)
	@JoinColumns(value = {
		@JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast", nullable = true, updatable = true),
		@JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost", nullable = true, updatable = true) })
	protected Volume volume;

	// Unique across all pointers, not only per agent or volume.
	@Column(unique = true, nullable = false)
	protected String diskSafePath;

	public DiskSafePointer() {
		this(null);
	}

	public DiskSafePointer(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}
		this.id = id;
	}

	// Stored under the column name isOpen; a new pointer starts open, enabled and not deleted.
	@Column(nullable = false, name = "isOpen")
	protected Boolean open = true;

	@Column(nullable = false)
	protected Boolean enabled = true;

	@Column(nullable = false, length = 32672)
	protected String description;

	@Column(nullable = false)
	protected Boolean deleted = false;

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Boolean isOpen() {
		return this.getOpen();
	}

	public Boolean getOpen() {
		return open;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDiskSafePath() {
		return diskSafePath;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	public String getFullDiskSafePath() {
		// Without a volume the result is just diskSafePath; with one, a separator is added only
		// when missing, so volume "/data" or "/data/" with path "ds1" both give "/data/ds1" where
		// the separator is a slash.
		String path = "";
		if (volume != null) {
			path = volume.getVolumePath();
			// Uses the server's own separator, not the agent's AgentOSType separator.
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
		}
		path += diskSafePath;
		return path;
	}

	public File getDiskSafeFile() {
		return new File(getFullDiskSafePath());
	}

	public Boolean isDeleted() {
		return this.deleted;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashing rest only on the id.
		if (obj == null || !(obj instanceof DiskSafePointer)) {
			return false;
		}
		DiskSafePointer diskSafePointer = (DiskSafePointer) obj;
		UUID id = diskSafePointer.getId();
		return this.id.equals(id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
}
