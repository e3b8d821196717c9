/*
 * JPA entity for one device known to an agent, keyed by a string unique ID. It records what the
 * device holds (ContentType), what kind of device it is (DeviceType), an enable or remove state,
 * and the last reported size, path, disk info and filesystem properties. ContentType sorts its
 * constants into filesystem and partition-table groups, and the instance predicates and isMounted
 * read those groups. Equality and hashing use only uniqueID. recoveryPointMemberships is the
 * inverse side of the link owned by RecoveryPointMembership.device.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Device implements Serializable {
    public enum DeviceType {
        UNKNOWN,
        DISK,
        VOLUME;

        static DeviceType FromNumber(int n) {
            if (n < 0 || n >= DeviceType.values().length) {
                return UNKNOWN;
            }

            return DeviceType.values()[n];
        }
    };

    public enum DeviceState {
        ENABLED,
        DISABLED,
        REMOVED,
    };

    /**
     * Ordinals run UNKNOWN 0, EXT3 1, REISERFS 2, NTFS 3, MBR 4, GPT 5. FromNumber and JPA's
     * default ordinal mapping both depend on this order.
     */
    public enum ContentType {
        UNKNOWN,

        // Filesystem Types
        EXT3,
        REISERFS,
        NTFS,

        // Partition Table Types
        MBR,
        GPT;

        /**
         * UNKNOWN is in neither group, so both predicates return false for it. A new constant is
         * classified only once it is added to one of these arrays.
         */
        public final static ContentType[] FileSystemTypes = new ContentType[] {
            EXT3,
            REISERFS,
            NTFS,
        };
        public final static ContentType[] PartitionTableTypes = new ContentType[] {
            MBR,
            GPT,
        };

        /**
         * Same bounds rule as DeviceType: 4 gives MBR, and 6 or any negative number gives UNKNOWN.
         */
        static ContentType FromNumber(int n) {
            if (n < 0 || n >= ContentType.values().length) {
                return UNKNOWN;
            }

            return ContentType.values()[n];
        }

        /**
         * Identity scan over the group. A null argument matches no element and returns false.
         */
        static Boolean isFileSystemContentType(ContentType contentType) {
            for (ContentType t: FileSystemTypes) {
                if (contentType == t) {
                    return true;
                }
            }

            return false;
        }

        static Boolean isPartitionTableContentType(ContentType contentType) {
            for (ContentType t: PartitionTableTypes) {
                if (contentType == t) {
                    return true;
                }
            }
            return false;
        }
    };

	static final long serialVersionUID = 1L;

    @Id
    protected String uniqueID;

    @Column(nullable=false)
    protected ContentType contentType;

    @Column(nullable=false)
    protected DeviceType deviceType;

    /**
     * Starts as an empty list. It is the non-owning side, so adding to it does not by itself set a
     * membership's device.
     */
    @OneToMany(mappedBy="device")
    protected List<RecoveryPointMembership> recoveryPointMemberships = new ArrayList<>();

    /**
     * Nullable. A null state makes isEnabled and isRemoved both false.
     */
    @Column
    protected DeviceState state;

    @Column
    protected Long lastDeviceSize;

    @Column
    protected String lastDevicePath;

    @Column(nullable=true)
    @Embedded
    protected DiskInfo lastDiskInfo = null;

    @Column(nullable=true)
    @Embedded
    protected FileSystemProperties lastFileSystemProperties = null;


    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * True only for ENABLED. DISABLED, REMOVED and null all give false.
     */
    public boolean isEnabled() {
        return state == DeviceState.ENABLED;
    }

    /**
     * Overwrites any current state, so setEnabled(false) turns a REMOVED device into DISABLED.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            state = DeviceState.ENABLED;
        } else {
            state = DeviceState.DISABLED;
        }
    }

    public Long getLastDeviceSize() {
        return lastDeviceSize;
    }

    public void setLastDeviceSize(Long lastDeviceSize) {
        this.lastDeviceSize = lastDeviceSize;
    }

    public String getLastDevicePath() {
        return lastDevicePath;
    }

    public void setLastDevicePath(String lastDevicePath) {
        this.lastDevicePath = lastDevicePath;
    }

    public DiskInfo getLastDiskInfo() {
        return lastDiskInfo;
    }

    public void setLastDiskInfo(DiskInfo lastDiskInfo) {
        this.lastDiskInfo = lastDiskInfo;
    }

    public Boolean hasLastDiskInfo() {
        return lastDiskInfo != null;
    }

    public FileSystemProperties getLastFileSystemProperties() {
        return lastFileSystemProperties;
    }

    public void setLastFileSystemProperties(
            FileSystemProperties lastFileSystemProperties) {
        this.lastFileSystemProperties = lastFileSystemProperties;
    }

    public Boolean hasLastFileSystemProperties() {
        return lastFileSystemProperties != null;
    }

    public List<RecoveryPointMembership> getRecoveryPointMemberships() {
        return recoveryPointMemberships;
    }

    public void setRecoveryPointMemberships(
            List<RecoveryPointMembership> recoveryPointMemberships) {
        this.recoveryPointMemberships = recoveryPointMemberships;
    }

    public Boolean isFileSystemContentType() {
        return ContentType.isFileSystemContentType(contentType);
    }

    public Boolean isPartitionTableContentType() {
        return ContentType.isPartitionTableContentType(contentType);
    }

    /**
     * A partition-table device never counts as mounted. Any other content type, UNKNOWN included,
     * counts as mounted once its filesystem properties list at least one mount point.
     */
    public Boolean isMounted() {
        if (isPartitionTableContentType()) {
            return false;
        }

        if (lastFileSystemProperties == null) {
            return false;
        }

        if (lastFileSystemProperties.getMountPointsList().isEmpty()) {
            return false;
        }

        return true;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public void setRemoved() {
        this.state = DeviceState.REMOVED;
    }

    public boolean isRemoved() {
        return state == DeviceState.REMOVED;
    }


	/**
	 * Uses only uniqueID: 31 * 1 + its hash, or 31 when the ID is null. Changing the ID while the
	 * device sits in a hash-based collection makes it unfindable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((uniqueID == null) ? 0 : uniqueID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass never equals a plain Device.
		if (getClass() != obj.getClass())
			return false;
		Device other = (Device) obj;
		// Two devices whose IDs are both null compare equal.
		if (uniqueID == null) {
			if (other.uniqueID != null)
				return false;
		} else if (!uniqueID.equals(other.uniqueID))
			return false;
		return true;
	}
}
