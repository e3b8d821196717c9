/*
 * Holds the serializable settings of a protection policy: a recovery point limit and rotation
 * type, a disk safe password, last-edit details, file and folder excludes, advanced excludes, and
 * three Boolean flags. The setters store values as given, with no checks. The flag getters turn a
 * null field into a default: forceMD5 and skipAllVSSWriters read as false, and
 * excludeKnownDiskSafes reads as true.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.backup.server.filebrowser.selection.FileBrowserSelectionModel;
import com.dalralin.backup.server.om.entity.User;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class DataProtectionPolicySpec
implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Type of recovery point rotation.
	 *
	 */
	public enum RecoveryPointRotationType
	{
		/**
		 * COUNT_BASED is the only rotation type, and new specs start with it.
		 */
		COUNT_BASED
		;
	}

	/** restore points to keep. */
	private Integer recoveryPointLimit;
	
	/** defaults to count based */
	private RecoveryPointRotationType recoveryPointRotationType = RecoveryPointRotationType.COUNT_BASED;
	
	private String diskSafePassword = null;
	private Date lastEdited = null;
	private User lastEditedBy = null;
	private FileBrowserSelectionModel fileAndFolderExcludes;
	private List<FileExclusion> advancedExcludes;
	/**
	 * These flags are boxed, so setters accept null; each getter maps null to the default that the
	 * field starts with.
	 */
	private Boolean forceMD5 = false;
	private Boolean skipAllVSSWriters = false;
	private Boolean excludeKnownDiskSafes = true;
	
	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}
	public void setRecoveryPointLimit(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}
	
	public RecoveryPointRotationType getRecoveryPointRotationType()
	{
		return recoveryPointRotationType;
	}

	public void setRecoveryPointRotationType(RecoveryPointRotationType recoveryPointRotationType)
	{
		this.recoveryPointRotationType = recoveryPointRotationType;
	}
	
	public String getDiskSafePassword()
	{
		return diskSafePassword;
	}
	public void setDiskSafePassword(String diskSafePassword)
	{
		this.diskSafePassword = diskSafePassword;
	}
	public Date getLastEdited()
	{
		return lastEdited;
	}
	public void setLastEdited(Date lastEdited)
	{
		this.lastEdited = lastEdited;
	}
	public User getLastEditedBy()
	{
		return lastEditedBy;
	}
	public void setLastEditedBy(User lastEditedBy)
	{
		this.lastEditedBy = lastEditedBy;
	}
	public FileBrowserSelectionModel getFileAndFolderExcludes()
	{
		return fileAndFolderExcludes;
	}
	public void setFileAndFolderExcludes(FileBrowserSelectionModel fileExcludes)
	{
		this.fileAndFolderExcludes = fileExcludes;
	}	
	public List<FileExclusion> getAdvancedExcludes()
	{
		return advancedExcludes;
	}
	public void setAdvancedExcludes(List<FileExclusion> advancedExcludes)
	{
		this.advancedExcludes = advancedExcludes;
	}
	public Boolean getSkipAllVSSWriters()
	{
		// Reads a null field as false without changing the field.
		if(skipAllVSSWriters == null)
			return false;
		return skipAllVSSWriters;
	}
	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters)
	{
		this.skipAllVSSWriters = skipAllVSSWriters;
	}
	public Boolean getForceMD5()
	{
		// Reads a null field as false without changing the field.
		if(forceMD5 == null)
			return false;
		return forceMD5;
	}
	public void setForceMD5(Boolean forceMD5)
	{
		this.forceMD5 = forceMD5;
	}	
	public Boolean getExcludeKnownDiskSafes() {
		// Unlike the other two flag getters, this one writes the default back, so the field holds
		// true after the first read of a null.
		if(excludeKnownDiskSafes == null) {
			excludeKnownDiskSafes = true;
		}
		return excludeKnownDiskSafes;
	}
	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}
	
}
