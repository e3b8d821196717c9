/*
 * Mutable serializable bean in which every field starts null and is set only through its setter.
 * The getters and setters pass the stored references through without copying, so the byte array
 * and the device list stay shared with whoever set them.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Volume;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.List;

/**
 * What DiskSafeFacade reports about one disk safe: the pointer's fields, and when the safe is open
 * and its metadata was loaded, the counts, settings and sizes read from the metadata.
 */
public class DiskSafeData implements Serializable {
	/**
	 * Serializing this object also serializes agent, volume, id, storedDevices and
	 * diskSafeSizeStats. Any of these that is not null must be Serializable, or writeObject throws
	 * NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;

	private Agent agent;
	private Volume volume;
	private String description;
	private UUID id;
	private String location;
	/**
	 * Boolean rather than boolean, so null (not set) is distinct from false. Unboxing a null value
	 * into a boolean throws NullPointerException.
	 */
	private Boolean open;
	/**
	 * These counts stay null until set, so code reading them as int must check for null first.
	 */
	private Integer recoveryPointCount;
	private Integer deviceCount;
	private EncryptionType encryptionType;
	private CompressionType compressionType;
	private byte[] encryptedKey;
	private Integer compressionLevel;
	/**
	 * This field is separate from diskSafeSizeStats.getSizeInBytes, and nothing in this class
	 * keeps the two in step.
	 */
	private Long size;
	private List<Device> storedDevices;
	private Boolean backupAllDevices;
	private DiskSafeSizeStats diskSafeSizeStats;

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Boolean getOpen() {
		return open;
	}

	public void setOpen(Boolean open) {
		this.open = open;
	}

	public Integer getRecoveryPointCount() {
		return recoveryPointCount;
	}

	public void setRecoveryPointCount(Integer recoveryPointCount) {
		this.recoveryPointCount = recoveryPointCount;
	}

	public Integer getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(Integer deviceCount) {
		this.deviceCount = deviceCount;
	}

	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(EncryptionType encryptionType) {
		this.encryptionType = encryptionType;
	}

	public CompressionType getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(CompressionType compressionType) {
		this.compressionType = compressionType;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * Stores the caller's array itself, so later writes to that array show through
	 * getEncryptedKey.
	 */
	public void setEncryptedKey(byte[] encryptedKey) {
		this.encryptedKey = encryptedKey;
	}

	public Integer getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(Integer compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public List<Device> getStoredDevices() {
		return storedDevices;
	}

	/**
	 * Stores the list itself, so later changes to the caller's list show through getStoredDevices.
	 */
	public void setStoredDevices(List<Device> storedDevices) {
		this.storedDevices = storedDevices;
	}

	public Boolean getBackupAllDevices() {
		return backupAllDevices;
	}

	public void setBackupAllDevices(Boolean backupAllDevices) {
		this.backupAllDevices = backupAllDevices;
	}

	public DiskSafeSizeStats getDiskSafeSizeStats() {
		return diskSafeSizeStats;
	}

	public void setDiskSafeSizeStats(DiskSafeSizeStats diskSafeSizeStats) {
		this.diskSafeSizeStats = diskSafeSizeStats;
	}
}
