/*
 * Narrows an agent task to one disk safe, referenced through the pointer's two id columns;
 * isDiskSafePointerSet reports whether that reference is present.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class DiskSafeTaskInstance extends AgentTaskInstance {
	private static final long serialVersionUID = 1L;
	/**
	 * Optional, so both join columns may hold null; their names match the column overrides on
	 * DiskSafePointer's id.
	 */
	@ManyToOne(optional = true)
	@JoinColumns(value = {
		@JoinColumn(name = "diskSafePointerIDLeast", referencedColumnName = "diskSafePointerIDLeast"),
		@JoinColumn(name = "diskSafePointerIDMost", referencedColumnName = "diskSafePointerIDMost") })
	protected DiskSafePointer diskSafePointer;

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public boolean isDiskSafePointerSet() {
		if (this.diskSafePointer == null) {
			return false;
		}
		return true;
	}
}
