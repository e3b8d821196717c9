/*
 * A group is a persistent entity with a random UUID made at construction, stored in the
 * groupIDLeast/groupIDMost column pair, plus a name and three associations. It owns its agent
 * permission rows, and every operation on the group cascades to them. Its users and volumes are
 * the inverse sides of many-to-many links owned by User.groups and Volume.groups, so changing
 * those two collections here alone leaves the stored links unchanged. Equality and hash code use
 * only the id.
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
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A group of users sharing agent permissions and volumes. The table is not called GROUP, a
 * reserved word in Derby.
 */
@Entity
@Table(name = "USERGROUPS")
public class Group implements BaseEntity<UUID> {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	@AttributeOverrides({
			// GroupAgentPermission and the GROUPUSERS join table declared in User refer to these
			// two column names, so renaming them breaks those joins.
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "groupIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "groupIDMost")) })
	protected UUID id;

	@Column
	protected String name;

	/**
	 * Cascade ALL means persisting, merging or removing a group does the same to each permission
	 * row. Each row's group field must point back here, since that field holds the foreign key.
	 */
	@OneToMany(mappedBy = "group", cascade = CascadeType.ALL)
	protected Collection<GroupAgentPermission> groupAgentPermissions = new ArrayList<GroupAgentPermission>();

	@ManyToMany(mappedBy = "groups")
	protected Collection<User> users = new ArrayList<User>();

	@ManyToMany(mappedBy = "groups")
	protected Collection<Volume> volumes = new ArrayList<Volume>();

	/**
	 * Every group built this way gets a fresh random id, so two new groups with the same name are
	 * still unequal; a group loaded from a row has its id set from the stored columns.
	 */
	public Group() {
		this.id = UUID.randomUUID();
	}

	public Group(String name) {
		this();
		this.name = name;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<GroupAgentPermission> getGroupAgentPermissions() {
		return groupAgentPermissions;
	}

	public void setGroupAgentPermissions(Collection<GroupAgentPermission> groupAgentPermissions) {
		this.groupAgentPermissions = groupAgentPermissions;
	}

	public Collection<User> getUsers() {
		return users;
	}

	public void setUsers(Collection<User> users) {
		this.users = users;
	}

	public Collection<Volume> getVolumes() {
		return volumes;
	}

	public void setVolumes(Collection<Volume> volumes) {
		this.volumes = volumes;
	}

	@Override
	public boolean equals(Object obj) {
		// Two groups are equal when their ids are, whatever their names or collections; null and
		// non-Group arguments give false because instanceof fails for them.
		if (!(obj instanceof Group)) {
			return false;
		}
		return id.equals(((Group) obj).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
