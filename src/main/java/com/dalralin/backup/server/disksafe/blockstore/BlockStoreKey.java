/*
 * Immutable value key made of a directory and a device UID, with equality, hash and text form all
 * built from just these two fields. Nulls in either field compare and hash consistently.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public final class BlockStoreKey {
	public File getDirPath() {
		return dirPath;
	}
	public String getDeviceUID() {
		return deviceUID;
	}
	private final File dirPath;
	private final String deviceUID;

	public BlockStoreKey(File dirPath, String deviceUID) {
		super();
		this.dirPath = dirPath;
		this.deviceUID = deviceUID;
	}

	public BlockStoreKey(BlockStoreKey dSKey) {
		this(dSKey.dirPath, dSKey.deviceUID);
	}

	@Override
	public boolean equals(Object obj) {
		// The class is final, so this check admits only BlockStoreKey instances.
		if (obj == null || !BlockStoreKey.class.isAssignableFrom(obj.getClass()))
			return false;
		BlockStoreKey other = (BlockStoreKey) obj;
		return new EqualsBuilder().append(this.dirPath, other.dirPath).append(this.deviceUID, other.deviceUID).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.dirPath).append(this.deviceUID).toHashCode();
	}

	@Override
	public String toString() {
		// Produces text of the form DiskSafe<dir><uid>.
		StringBuffer buf = new StringBuffer();
		buf.append("DiskSafe<");
		buf.append(dirPath);
		buf.append(">");
		buf.append("<");
		buf.append(deviceUID);
		buf.append(">");
		return buf.toString();
	}
}
