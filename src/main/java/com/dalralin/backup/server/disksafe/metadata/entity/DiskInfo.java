package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * What the agent reported of a physical disk. Embedded in Device and RecoveryPointMembership, so
 * its field names must not clash with those of FileSystemProperties.
 */
@Embeddable
public class DiskInfo implements Serializable {
	static final long serialVersionUID = 1L;

	@Column
	private String serialNumber;

	/**
	 * Boxed, so a row without disk info loads these as null.
	 */
	@Column
	private Integer sectorSize;

	@Column
	private Long numSectors;

	/**
	 * Needed by JPA to load the embeddable; leaves every field null.
	 */
	public DiskInfo() {
	}

	/**
	 * Takes primitives, so every field of an instance built here is set.
	 */
	public DiskInfo(String serialNumber, int sectorSize, long numSectors) {
		this.serialNumber = serialNumber;
		this.sectorSize = sectorSize;
		this.numSectors = numSectors;
	}
}
