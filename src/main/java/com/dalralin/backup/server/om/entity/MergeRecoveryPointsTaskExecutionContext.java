/*
 * Extends the task execution context for merging recovery points, adding key names and a list of
 * merged recovery point records saved along with the context.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

@Entity
public class MergeRecoveryPointsTaskExecutionContext extends TaskExecutionContext {
	static final long serialVersionUID = 1L;

	/**
	 * Plain string keys; this class declares them but does not read them itself.
	 */
	public static final String RECOVERY_POINT_IDS_KEY = "recoveryPointIDs";
	public static final String MERGE_RECOVERY_POINTS_STATS_KEY = "mergeRecoveryPointsStats";
	public static final String ENCRYPTION_TYPE_KEY = "encryptionType";
	public static final String COMPRESSION_TYPE_KEY = "compressionType";
	public static final String COMPRESSION_LEVEL_KEY = "compressionLevel";

	public static final String MERGED_RECOVERY_POINTS_KEY = "mergedRecoveryPoints";

	/**
	 * No mappedBy, so this is a unidirectional list that JPA maps through a join table by default;
	 * cascade ALL persists and deletes entries together with the context.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	protected List<MergedRecoveryPoint> mergedRecoveryPoints = new ArrayList<MergedRecoveryPoint>();

	public MergeRecoveryPointsTaskExecutionContext() {
		super();
	}

	public MergeRecoveryPointsTaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
		super(taskInstance, taskSchedule);
	}

	public List<MergedRecoveryPoint> getMergedRecoveryPoints() {
		return mergedRecoveryPoints;
	}

	public void setMergedRecoveryPoints(List<MergedRecoveryPoint> mergedRecoveryPoints) {
		this.mergedRecoveryPoints = mergedRecoveryPoints;
	}
}
