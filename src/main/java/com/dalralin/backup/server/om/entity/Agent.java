/*
 * Persists a backup agent: host, port, a unique description, an optional public key and OS type,
 * plus its disk safe pointers and group and user permissions. The UUID key is split into two
 * columns, agentIDLeast and agentIDMost, which the pointer and task entities name in their join
 * columns. Constructors always leave an id in place, either the one given or a fresh random one,
 * and equality and hashing depend on that id alone.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.GlobalConstants;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;

@Entity
public class Agent implements BaseEntity<UUID>, Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * Pairs each OS kind with its path separator string; UNKNOWN falls back to the same forward
	 * slash as LINUX.
	 */
	public static enum AgentOSType {
		UNKNOWN("/"), WINDOWS("\\"), LINUX("/");
		private String pathSeparator;

		AgentOSType(String pathSeparator) {
			this.pathSeparator = pathSeparator;
		}

		public String getPathSeparator() {
			return pathSeparator;
		}
	}

	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "agentIDLeast")),
		@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "agentIDMost")) })
	private UUID id;

	@Column(nullable = false)
	private String hostname;

	/**
	 * Required and distinct across all agents, so two rows may share a hostname but never a
	 * description.
	 */
	@Column(nullable = false, unique = true)
	private String description;

	/**
	 * Starts at the global default agent port, so an agent built without a port still fills the
	 * non-null column.
	 */
	@Column(nullable = false)
	private Integer portNumber = GlobalConstants.defaultAgentPort;

	@OneToMany
	@JoinColumns(value = {
		@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast", nullable = true),
		@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost", nullable = true) })
	private Collection<DiskSafePointer> diskSafePointerCollection = new HashSet<DiskSafePointer>();

	/**
	 * Owned by the agent field on each permission; cascade ALL carries saves and deletes of the
	 * agent through to these rows, and orphan deletion removes a permission dropped from the
	 * collection.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "agent")
	@Cascade(value = org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	protected Collection<GroupAgentPermission> groupAgentPermissions = new HashSet<GroupAgentPermission>();

	@OneToMany(cascade = CascadeType.ALL, mappedBy = "agent")
	@Cascade(value = org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	protected Collection<UserAgentPermission> userAgentPermissions = new HashSet<UserAgentPermission>();

	/**
	 * Holds the key modulus as BigInteger two's-complement bytes; the accessors below convert both
	 * ways.
	 */
	@Column(length = 32672)
	private byte[] modulus;

	@Column
	private Long publicExponent;

	@Column
	private AgentOSType agentOSType = AgentOSType.UNKNOWN;

	public Agent() {
		// The cast selects the UUID constructor, since a bare null would match both it and the
		// String one.
		this((UUID) null);
	}

	public Agent(UUID id) {
		if (id == null) {
			id = UUID.randomUUID();
		}

		this.id = id;
	}

	public Agent(String hostname) {
		this();
		this.setHostname(hostname);
	}

	public Agent(String hostname, Integer portNumber) {
		this(hostname);
		// Goes through the range-checked setter, so a bad port aborts construction with
		// IllegalArgumentException.
		this.setPortNumber(portNumber);
	}

	@Override
	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public String getPortNumberString() {
		// Grouping is turned off so that, for example, 8080 comes out as "8080" rather than
		// "8,080" in locales that group thousands.
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);
		return numberFormat.format(this.portNumber.longValue());
	}

	public void setPortNumber(Integer portNumber) {
		// Accepts only ports 1 to 65535; 0 or 65536 throws and leaves the current value unchanged.
		if (portNumber < 1 || portNumber > 65535) {
			throw new IllegalArgumentException("Invalid port number");
		}

		this.portNumber = portNumber;
	}

	public Collection<DiskSafePointer> getDiskSafePointerCollection() {
		return this.diskSafePointerCollection;
	}

	public void setDiskSafePointerCollection(Collection<DiskSafePointer> diskSafePointerCollection) {
		this.diskSafePointerCollection = diskSafePointerCollection;
	}

	public BigInteger getModulus() {
		// toByteArray and this constructor round-trip exactly; 255, for example, is stored as
		// {0x00, 0xFF}, the leading zero keeping it positive.
		return (modulus == null) ? null : new BigInteger(modulus);
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = (modulus == null) ? null : modulus.toByteArray();
	}

	public Long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(Long publicExponent) {
		this.publicExponent = publicExponent;
	}

	public boolean hasPublicKey() {
		return (modulus != null && publicExponent != null);
	}

	public AgentOSType getAgentOSType() {
		return agentOSType;
	}

	public void setAgentOSType(AgentOSType agentOSType) {
		this.agentOSType = agentOSType;
	}

	public Collection<GroupAgentPermission> getGroupAgentPermissions() {
		return groupAgentPermissions;
	}

	public void setGroupAgentPermissions(Collection<GroupAgentPermission> groupAgentPermissions) {
		this.groupAgentPermissions = groupAgentPermissions;
	}

	public Collection<UserAgentPermission> getUserAgentPermissions() {
		return userAgentPermissions;
	}

	public void setUserAgentPermissions(Collection<UserAgentPermission> userAgentPermissions) {
		this.userAgentPermissions = userAgentPermissions;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares ids only, so two Agent objects loaded separately but sharing an id are equal
		// even if other fields differ.
		if (obj == null || !(obj instanceof Agent)) {
			return false;
		}
		Agent agent = (Agent) obj;
		UUID id = agent.getId();
		return this.id.equals(id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
}
