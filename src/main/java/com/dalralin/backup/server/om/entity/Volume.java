/*
 * Models a storage volume: a path, soft and hard quotas read according to a quota type, the users
 * and groups linked through join tables, and the disk safe pointers held on it. Each volume gets a
 * random UUID when constructed without one. Equality and hashing use only that id.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

@Entity
public class Volume implements BaseEntity<UUID> {
	static final long serialVersionUID = 1L;
	@EmbeddedId
	@AttributeOverrides(value = {
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "volumeIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "volumeIDMost")) })
	protected UUID id;

	@Column
	protected String volumePath; // /some/volume/path, /mnt/TARGETDRIVE

	/**
	 * Both quotas are read according to volumeQuotaType. For DELTA_COUNT they are numbers of
	 * deltas; the default type is ON_DISK_SIZE.
	 */
	@Column
	protected Double softQuota;

	@Column
	protected Double hardQuota;

	public enum VolumeQuotaType {
		ON_DISK_SIZE,
		DELTA_SIZE,
		DELTA_COUNT; // Quota is specified in Delta Counts
	}

	@Column
	protected VolumeQuotaType volumeQuotaType = VolumeQuotaType.ON_DISK_SIZE;

	@Column
	protected String description;

	@Column
	protected String name;

	/**
	 * Links through the VOLUMEUSERS table, whose user columns reference the User key columns
	 * agentIDLeast and agentIDMost. Unlike diskSafePointers, this collection is null until it is
	 * set or loaded.
	 */
	@ManyToMany
	@JoinTable(name = "VOLUMEUSERS", 
		joinColumns = {
			@JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast"), 
			@JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost") 
	}, inverseJoinColumns = {
			@JoinColumn(name = "userIDLeast", referencedColumnName = "agentIDLeast"), 
			@JoinColumn(name = "userIDMost", referencedColumnName = "agentIDMost") 
	})
	protected Collection<User> users;

	/**
	 * Follows the same pattern through the VOLUMEGROUPS table, and is likewise null until it is
	 * set or loaded.
	 */
	@ManyToMany
	@JoinTable(name = "VOLUMEGROUPS", 
		joinColumns = {
			@JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast"), 
			@JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost") 
	}, inverseJoinColumns = {
			@JoinColumn(name = "groupIDLeast", referencedColumnName = "groupIDLeast"),
			@JoinColumn(name = "groupIDMost", referencedColumnName = "groupIDMost")
	})
	protected Collection<Group> groups;

	/**
	 * The join columns live on the DiskSafePointer table and are nullable, so a pointer can exist
	 * without a volume. Persist, merge and refresh cascade to the pointers, but removal does not.
	 */
	@OneToMany(cascade = { 
		CascadeType.PERSIST, 
		CascadeType.MERGE,
		CascadeType.REFRESH
	})
	@JoinColumns(value = { 
			@JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast", nullable = true, updatable = true),
			@JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost", nullable = true, updatable = true) 
	})
	protected Collection<DiskSafePointer> diskSafePointers = new ArrayList<DiskSafePointer>();



	public Volume() {
		this(null);
	}

	/**
	 * A null id becomes a fresh random UUID, which equals and hashCode rely on.
	 */
	public Volume(UUID id) {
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

	public String getVolumePath() {
		return volumePath;
	}

	public void setVolumePath(String volumePath) {
		this.volumePath = volumePath;
	}

	public Double getSoftQuota() {
		return softQuota;
	}

	public void setSoftQuota(Double softQuota) {
		this.softQuota = softQuota;
	}

	public Double getHardQuota() {
		return hardQuota;
	}

	public void setHardQuota(Double hardQuota) {
		this.hardQuota = hardQuota;
	}

	public VolumeQuotaType getVolumeQuotaType() {
		return volumeQuotaType;
	}

	public void setVolumeQuotaType(VolumeQuotaType quotaType) {
		this.volumeQuotaType = quotaType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}

	public Collection<Group> getGroups() {
		return groups;
	}

	public void setGroups(Collection<Group> groups) {
		this.groups = groups;
	}

	
	public Collection<DiskSafePointer> getDiskSafePointers() {
		return diskSafePointers;
	}

	public void setDiskSafePointers(
			Collection<DiskSafePointer> diskSafePointers) {
		this.diskSafePointers = diskSafePointers;
	}

	@Override
	public boolean equals(java.lang.Object object) {
		if (object == null) {
			return false;
		}
		if (!(object instanceof Volume)) {
			return false;
		}
		Volume other = (Volume) object;
		// Compares ids only. The id is non-null after construction, but after setId(null) this
		// line throws NullPointerException.
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		// Matches equals because both use only the id. The hash is stable from construction, since
		// the id is not assigned on insert.
		return this.id.hashCode();
	}
}
