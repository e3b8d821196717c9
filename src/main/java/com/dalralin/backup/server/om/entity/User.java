/*
 * A web interface login stored in the USERS table, keyed by a random UUID made at construction and
 * unique by username. It owns its authority rows and agent permission rows, and every operation on
 * the user cascades to them. It also owns the GROUPUSERS join table linking it to groups, while
 * volumes are the inverse side of a link owned by Volume.users. isSuperUser scans the authorities
 * for the admin role name. Equality, hash code and ordering use only the id.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A login of the web interface with its roles, agent permissions, groups and volumes. The id
 * columns are named agentIDLeast/agentIDMost because the join columns of UserAgentPermission and
 * Volume refer to them by those names; the table is not called USER, a reserved word in Derby.
 */
@Entity
@Table(name = "USERS")
public class User implements BaseEntity<UUID>, Comparable<User> {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	@AttributeOverrides({
			// The GROUPUSERS join columns below name these same columns as their referenced
			// columns, so a rename has to change both places.
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "agentIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "agentIDMost")) })
	protected UUID id;

	/**
	 * The unique constraint rejects a second user with the same name. A user made with the
	 * no-argument constructor has a null username and must be given one before it is saved.
	 */
	@Column(nullable = false, unique = true)
	protected String username;

	/**
	 * The password hash, never the password itself.
	 */
	@Column
	protected String password;

	/**
	 * A new user starts enabled; being a Boolean, the field can also be set to null.
	 */
	@Column
	protected Boolean enabled = true;

	/**
	 * The Authority rows own the link, so merging a user with new authorities inserts them.
	 */
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL)
	protected List<Authority> grantedAuthorities = new ArrayList<Authority>();

	/**
	 * Cascade ALL carries a merge or remove of the user to each permission row; the user field of
	 * each row holds the foreign key, so it must point back here.
	 */
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL)
	protected Collection<UserAgentPermission> userAgentPermissions = new ArrayList<UserAgentPermission>();

	/**
	 * This side owns the link: each entry in groups becomes a GROUPUSERS row pairing
	 * userIDLeast/userIDMost with the group's groupIDLeast/groupIDMost. Group.users only mirrors
	 * it, so links are changed through this collection.
	 */
	@ManyToMany
	@JoinTable(name = "GROUPUSERS",
		joinColumns = {
			@JoinColumn(name = "userIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "userIDMost", referencedColumnName = "agentIDMost")
	}, inverseJoinColumns = {
			@JoinColumn(name = "groupIDLeast", referencedColumnName = "groupIDLeast"),
			@JoinColumn(name = "groupIDMost", referencedColumnName = "groupIDMost")
	})
	protected Collection<Group> groups = new ArrayList<Group>();

	/**
	 * Inverse side of the link owned by Volume.users, so changing only this collection leaves the
	 * stored link as it was.
	 */
	@ManyToMany(mappedBy = "users")
	protected Collection<Volume> volumes = new ArrayList<Volume>();

	public User() {
		this.id = UUID.randomUUID();
	}

	public User(String username, String password) {
		this();
		this.username = username;
		this.password = password;
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public List<Authority> getGrantedAuthorities() {
		return grantedAuthorities;
	}

	public void setGrantedAuthorities(List<Authority> grantedAuthorities) {
		this.grantedAuthorities = grantedAuthorities;
	}

	public Collection<UserAgentPermission> getUserAgentPermissions() {
		return userAgentPermissions;
	}

	public void setUserAgentPermissions(Collection<UserAgentPermission> userAgentPermissions) {
		this.userAgentPermissions = userAgentPermissions;
	}

	public Collection<Group> getGroups() {
		return groups;
	}

	public void setGroups(Collection<Group> groups) {
		this.groups = groups;
	}

	public Collection<Volume> getVolumes() {
		return volumes;
	}

	public void setVolumes(Collection<Volume> volumes) {
		this.volumes = volumes;
	}

	/**
	 * True when the user holds the admin role.
	 */
	public boolean isSuperUser() {
		// Compares each authority string with the role name of ADMIN and returns at the first
		// match; an empty list gives false.
		for (Authority authority : grantedAuthorities) {
			if (Authority.AllowedAuthority.ADMIN.getRoleName().equals(authority.getAuthority())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(User o) {
		// Users sort by id, most significant half first as signed longs, not by username, which
		// agrees with equals since both use only the id.
		return id.compareTo(o.getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof User)) {
			return false;
		}
		return id.equals(((User) obj).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
