/*
 * Flattens a data protection policy task, its single schedule and the policy spec stored in its
 * data map into one serializable bean of boxed fields. The TaskInstance constructor fills every
 * field at once. The no-arg constructor leaves them all null, for a caller to fill through the
 * setters. Equality and hashing go by taskInstanceID only, so two beans built from the same task
 * instance at different times are equal even if their other fields differ.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class DPPInfo implements Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * True only when both the task instance and its schedule were enabled at construction; the
	 * setter stores any value, null included.
	 */
	protected Boolean enabled;
	protected Boolean forceMD5;
	protected Boolean skipAllVSSWriters;
	protected Boolean excludeKnownDiskSafes;
	protected Agent agent;
	protected DiskSafePointer pointer;
	protected String name;
	protected String description;
	protected DataProtectionPolicySpec.RecoveryPointRotationType rotationType;
	protected Integer recoveryPointLimit;
	protected CrontabEntry crontabEntry;
	protected User lastEditedBy;
	protected Date lastEditedOn;
	protected Date lastExecutionTime;
	protected Date nextExecutionTime;
	/**
	 * Key for equals and hashCode; changing it through the setter while the bean sits in a HashSet
	 * or HashMap leaves it in the wrong bucket.
	 */
	protected UUID taskInstanceID;
	protected UUID taskScheduleID;
	protected FrequencyType frequencyType;

	public DPPInfo() {
	}

	/**
	 * The given instance must be a DiskSafeTaskInstance with at least one schedule and a
	 * "dataProtectionPolicySpec" entry in its data. Otherwise a ClassCastException,
	 * NoSuchElementException or NullPointerException escapes from the steps below.
	 */
	public DPPInfo(TaskInstance taskInstance) {
		// The task class must be exactly DataProtectionPolicyTask; a subclass fails this equals
		// check and is rejected.
		if (!taskInstance.getTaskClass().equals(DataProtectionPolicyTask.class)) {
			throw new IllegalArgumentException("TaskInstance must be for a DataProtectionPolicyTask");
		}
		// Passing the class check does not guarantee this cast; an instance of another
		// TaskInstance type throws ClassCastException here.
		DiskSafeTaskInstance diskSafeTaskInstance = (DiskSafeTaskInstance) taskInstance;
		agent = diskSafeTaskInstance.getAgent();
		pointer = diskSafeTaskInstance.getDiskSafePointer();
		name = diskSafeTaskInstance.getName();
		description = diskSafeTaskInstance.getDescription();

		// Only the first schedule the collection's iterator yields is used and any others are
		// ignored; an empty collection throws NoSuchElementException.
		TaskSchedule schedule = diskSafeTaskInstance.getTaskScheduleCollection().iterator().next();
		nextExecutionTime = schedule.getNextExecutionTime();
		lastExecutionTime = schedule.getLastExecutionTime();
		frequencyType = schedule.getFrequencyType();
		taskInstanceID = diskSafeTaskInstance.getId();
		taskScheduleID = schedule.getId();
		crontabEntry = schedule.getCrontabEntry();
		// Unboxing both flags means a null enabled value on either side throws
		// NullPointerException; for example, instance enabled and schedule disabled gives false.
		enabled = Boolean.valueOf((diskSafeTaskInstance.getEnabled().booleanValue()) && (schedule.getEnabled().booleanValue()));

		Map<?, ?> dataMap = diskSafeTaskInstance.getData();
		// A missing key yields null and the next line throws NullPointerException; a value of
		// another type throws ClassCastException.
		TaskInstanceData taskInstanceData = (TaskInstanceData) dataMap.get("dataProtectionPolicySpec");
		DataProtectionPolicySpec spec = (DataProtectionPolicySpec) taskInstanceData.getData();

		// The remaining fields are copied from the spec as stored, with no defaults filled in.
		rotationType = spec.getRecoveryPointRotationType();
		recoveryPointLimit = spec.getRecoveryPointLimit();
		lastEditedBy = spec.getLastEditedBy();
		lastEditedOn = spec.getLastEdited();
		forceMD5 = spec.getForceMD5();
		skipAllVSSWriters = spec.getSkipAllVSSWriters();
		excludeKnownDiskSafes = spec.getExcludeKnownDiskSafes();
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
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

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public DiskSafePointer getPointer() {
		return pointer;
	}

	public void setPointer(DiskSafePointer pointer) {
		this.pointer = pointer;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DataProtectionPolicySpec.RecoveryPointRotationType getRotationType() {
		return rotationType;
	}

	public void setRotationType(DataProtectionPolicySpec.RecoveryPointRotationType rotationType) {
		this.rotationType = rotationType;
	}

	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}

	public void setRecoveryPointLimit(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}

	public User getLastEditedBy() {
		return lastEditedBy;
	}

	public void setLastEditedBy(User lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
	}

	public Date getLastEditedOn() {
		return lastEditedOn;
	}

	public void setLastEditedOn(Date lastEditedOn) {
		this.lastEditedOn = lastEditedOn;
	}

	public Date getLastExecutionTime() {
		return lastExecutionTime;
	}

	public void setLastExecutionTime(Date lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	public Date getNextExecutionTime() {
		return nextExecutionTime;
	}

	public void setNextExecutionTime(Date nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	public UUID getTaskInstanceID() {
		return taskInstanceID;
	}

	public void setTaskInstanceID(UUID taskInstanceID) {
		this.taskInstanceID = taskInstanceID;
	}

	public UUID getTaskScheduleID() {
		return taskScheduleID;
	}

	public void setTaskScheduleID(UUID taskScheduleID) {
		this.taskScheduleID = taskScheduleID;
	}

	public FrequencyType getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}

	public CrontabEntry getCrontabEntry() {
		return crontabEntry;
	}

	public void setCrontabEntry(CrontabEntry crontabEntry) {
		this.crontabEntry = crontabEntry;
	}

	/**
	 * Equality rests on the task instance ID alone. An instance whose ID was never set (no-arg
	 * constructor) equals only itself. hashCode uses the same ID.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || (!(obj instanceof DPPInfo))) {
			return false;
		}
		DPPInfo other = (DPPInfo) obj;
		return (taskInstanceID == null) ? (this == other) : taskInstanceID.equals(other.getTaskInstanceID());
	}

	@Override
	public int hashCode() {
		return (taskInstanceID == null) ? 0 : taskInstanceID.hashCode();
	}
}
