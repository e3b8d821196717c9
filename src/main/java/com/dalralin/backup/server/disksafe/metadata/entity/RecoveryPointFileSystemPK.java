/*
 * Composite key value whose equality and hash both use recoveryPoint and device, so two keys
 * naming the same pair act as one.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Key of RecoveryPointMembership: the ids of its recovery point and its device.
 */
public class RecoveryPointFileSystemPK implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * The fields are package-private and have no setters, so only code in this package or
	 * reflection fills them.
	 */
	Long recoveryPoint;
	String device;

	public RecoveryPointFileSystemPK() {
	}

	/**
	 * When both fields are null on both keys, the keys compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RecoveryPointFileSystemPK))
			return false;
		RecoveryPointFileSystemPK other = (RecoveryPointFileSystemPK) obj;
		return new EqualsBuilder().append(recoveryPoint, other.recoveryPoint).append(device, other.device).isEquals();
	}

	/**
	 * Hashes the same two fields in the same order as equals, so equal keys always share a hash.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(recoveryPoint).append(device).toHashCode();
	}
}
