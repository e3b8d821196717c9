/*
 * JPA entity linking one recovery point to one device. Its identity is the pair of both @Id
 * fields, described by RecoveryPointFileSystemPK. Each member keeps its own backup type, state,
 * session key and block-store ID. It also keeps a snapshot of the device's size, path, disk info
 * and filesystem properties, held apart from the Device's own last* fields. The mount-point
 * helpers return empty values when no filesystem properties were stored. getUniqueID and
 * getContentType read through to the linked device.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.ManyToOne;

@Entity
@IdClass(RecoveryPointFileSystemPK.class)
public class RecoveryPointMembership implements Serializable {
    public enum BackupType {
        SEED,
        CHANGE_TRACKING,
        CHECKSUM,
    };

    /**
     * Only COMPLETE lets canReadFiles return true. Reordering these constants changes their stored
     * ordinals.
     */
    public enum MemberState {
        INCOMPLETE,
        COMPLETE,
        ERROR,
        DELETED,
        DELETING,
        REMOVED,
    };

	static final long serialVersionUID = 1L;

	@Id
	@ManyToOne
	private RecoveryPoint recoveryPoint;

	/**
	 * Declared optional, yet getUniqueID and getContentType dereference it, so both throw
	 * NullPointerException when no device is set.
	 */
	@Id
	@ManyToOne(optional=true)
	private Device device;

	/**
	 * getSessionKey hands back this same array reference, so changes made through it reach the
	 * entity.
	 */
	@Column(nullable=true)
	private byte[] sessionKey = null;

    @Column
	private BackupType backupType;

    @Column
    private MemberState state;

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

    /**
     * Has no annotation but is still a persistent basic field under JPA defaults. It starts at 0.
     */
    private long blockStoreRPID;

    public long getBlockStoreRPID() {
        return blockStoreRPID;
    }

    public void setBlockStoreRPID(long blockStoreRPID) {
        this.blockStoreRPID = blockStoreRPID;
    }

    /**
     * No-argument constructor for JPA to instantiate loaded rows.
     */
    public RecoveryPointMembership() {
    }

    /**
     * Copies the device snapshot and the state. backupType and sessionKey stay null and
     * blockStoreRPID stays 0 until their setters are called.
     */
    public RecoveryPointMembership(RecoveryPoint recoveryPoint, Device device, Long lastDeviceSize, String lastDevicePath, DiskInfo lastDiskInfo, FileSystemProperties lastFileSystemProperties, RecoveryPointMembership.MemberState state) {
        this.recoveryPoint = recoveryPoint;
        this.device = device;
        this.lastDeviceSize = lastDeviceSize;
        this.lastDevicePath = lastDevicePath;
        this.lastDiskInfo = lastDiskInfo;
        this.lastFileSystemProperties = lastFileSystemProperties;
        this.state = state;
    }

    public void setRecoveryPoint(RecoveryPoint recoveryPoint) {
        this.recoveryPoint = recoveryPoint;
    }

    /**
     * Joins mount points with ", ", e.g. "/" and "/home" give "/, /home" in set iteration order.
     * Without filesystem properties this is "", as getMountPoints is empty.
     */
    public String getMountPointsAsString() {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = getMountPoints().iterator();
        while (iterator.hasNext()) {
            if (!first) {
                builder.append(", ");
            }

            builder.append(iterator.next());
            first = false;
        }

        return builder.toString();
    }

    public RecoveryPoint getRecoveryPoint() {
        return recoveryPoint;
    }

    /**
     * Sets the same field as setRecoveryPoint.
     */
    public void setRecoveryPoints(RecoveryPoint recoveryPoint) {
        this.recoveryPoint = recoveryPoint;
    }

    /**
     * Delegates to the device, so it reflects the device's current ID rather than a value copied
     * into the membership.
     */
    public String getUniqueID() {
        return device.getUniqueID();
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public void setBackupType(BackupType backupType) {
        this.backupType = backupType;
    }

    public MemberState getState() {
        return state;
    }

    public void setState(MemberState state) {
        this.state = state;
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

    public FileSystemProperties getLastFileSystemProperties() {
        return lastFileSystemProperties;
    }

    public void setLastFileSystemProperties(FileSystemProperties lastFileSystemProperties) {
        this.lastFileSystemProperties = lastFileSystemProperties;
    }

    /**
     * With no properties it returns a new empty HashSet, so adding to that result changes nothing
     * stored. Otherwise it returns whatever FileSystemProperties.getMountPoints gives.
     */
    public Set<String> getMountPoints() {
        if (lastFileSystemProperties == null) {
            return new HashSet<>();
        }

        return lastFileSystemProperties.getMountPoints();
    }

    /**
     * Returns "" rather than null when no properties were recorded.
     */
    public String getPrimaryMountPoint() {
        if (lastFileSystemProperties == null) {
            return "";
        }

        return lastFileSystemProperties.getPrimaryMountPoint();
    }

    /**
     * INCOMPLETE, ERROR, DELETED, DELETING, REMOVED and null all give false.
     */
    public boolean canReadFiles() {
        return state == MemberState.COMPLETE;
    }

    public Device.ContentType getContentType() {
        return device.getContentType();
    }
}
