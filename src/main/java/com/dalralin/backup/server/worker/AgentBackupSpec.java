/*
 * A mutable bean that holds the settings for backing up one device, filled field by field and then
 * read back. The getters and setters do no checks or copying: what is set is what is returned,
 * including null. Nothing requires any field to be set before it is read, so unset object fields
 * read as null and unset primitives as 0 or false.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

import java.util.List;

/**
 * What the backup of one device needs: where it goes in the disk safe, how blocks are stored, and
 * what was last known of the device. Built per device by the policy task and read by the backup
 * request and backup workers.
 */
public class AgentBackupSpec {
	/**
	 * The pointer to the disk safe that receives the backup; diskSafePath below is kept separately
	 * as a plain string.
	 */
	private DiskSafePointer diskSafePointer;
	private String diskSafePath;
	/**
	 * A primitive int, so a spec whose level was never set reads 0 rather than null.
	 */
	private int compressionLevel;
	private CompressionType compressionType;
	private EncryptionType encryptionType;
	/**
	 * A wrapper type, so it may be null when no recovery point has been given.
	 */
	private Long recoveryPointID;
	/**
	 * Primitive, like encryptNet, so both read false until they are set.
	 */
	private boolean seed;
	/**
	 * The getter and setter pass the array reference straight through. A caller that changes the
	 * returned bytes changes the spec's key.
	 */
	private byte[] lastSessionKey;
	private boolean encryptNet;
	/**
	 * These three options are Boolean wrappers, unlike seed and encryptNet. Each may hold null as
	 * well as true or false, and callers have to handle all three values.
	 */
	private Boolean forceMD5;
	private Boolean skipAllVSSWriters;
	private Boolean excludeKnownDiskSafes;
	/**
	 * The list is stored by reference, so later changes to the caller's list show through
	 * getExclusions.
	 */
	private List<FileExclusion> exclusions;
	private String deviceID;
	/**
	 * The fields from here to lastFileSystemProperties describe the device as it was last seen.
	 * Each one stays null until it is set.
	 */
	private String lastDevicePath;
	private Long lastDeviceSize;
	private Device.DeviceType deviceType;
	private Device.ContentType contentType;
	private DiskInfo lastDiskInfo;
	private FileSystemProperties lastFileSystemProperties;
	/**
	 * Null until set; the bean holds no default backup type.
	 */
	private RecoveryPointMembership.BackupType backupType;

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public String getDiskSafePath() {
		return diskSafePath;
	}

	public void setDiskSafePath(String diskSafePath) {
		this.diskSafePath = diskSafePath;
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}

	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}

	public boolean getSeed() {
		return seed;
	}

	public void setSeed(boolean seed) {
		this.seed = seed;
	}

	public byte[] getLastSessionKey() {
		return lastSessionKey;
	}

	public void setLastSessionKey(byte[] lastSessionKey) {
		this.lastSessionKey = lastSessionKey;
	}

	public boolean getEncryptNet() {
		return encryptNet;
	}

	public void setEncryptNet(boolean encryptNet) {
		this.encryptNet = encryptNet;
	}

	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}

	public List<FileExclusion> getExclusions() {
		return exclusions;
	}

	public void setExclusions(List<FileExclusion> exclusions) {
		this.exclusions = exclusions;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getLastDevicePath() {
		return lastDevicePath;
	}

	public void setLastDevicePath(String lastDevicePath) {
		this.lastDevicePath = lastDevicePath;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}

	public void setLastDeviceSize(Long lastDeviceSize) {
		this.lastDeviceSize = lastDeviceSize;
	}

	public Device.DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Device.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public Device.ContentType getContentType() {
		return contentType;
	}

	public void setContentType(Device.ContentType contentType) {
		this.contentType = contentType;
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

	public RecoveryPointMembership.BackupType getBackupType() {
		return backupType;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}
}
