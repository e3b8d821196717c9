/*
 * Extends the task execution context for data protection policy tasks: key names for spec, stats,
 * encryption, compression and per-device progress, plus a cascaded list of merged recovery points.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

@Entity
public class PolicyTaskExecutionContext extends TaskExecutionContext {
	public static final String DPP_SPEC_KEY = "dataProtectionPolicySpec";
	public static final String DPP_STATS_KEY = "dataProtectionPolicyStats";

	public static final String ENCRYPTION_TYPE_KEY = "encryptionType";

	public static final String COMPRESSION_TYPE_KEY = "compressionType";
	public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";

	public static final String DEVICE_LIST_KEY = "deviceList";
	public static final String CURRENT_DEVICE_KEY = "currentDevice";
	public static final String CURRENT_DEVICE_START_TIME_KEY = "currentDeviceStartTime";
	/**
	 * Its string is "removedRecoveryPoints"; code keying on it must use that value rather than the
	 * list field's name.
	 */
	public static final String MERGED_RECOVERY_POINTS = "removedRecoveryPoints";

	static final long serialVersionUID = 1L;

	/**
	 * Mapped as in the merge context: a unidirectional list, joined by JPA default through a join
	 * table, persisted and removed with this context.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	protected List<MergedRecoveryPoint> mergedRecoveryPoints = new ArrayList<MergedRecoveryPoint>();

	public PolicyTaskExecutionContext() {
		super();
	}

	public PolicyTaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
		super(taskInstance, taskSchedule);
	}

	public List<MergedRecoveryPoint> getMergedRecoveryPoints() {
		return mergedRecoveryPoints;
	}

	public void setMergedRecoveryPoints(List<MergedRecoveryPoint> mergedRecoveryPoints) {
		this.mergedRecoveryPoints = mergedRecoveryPoints;
	}
}
