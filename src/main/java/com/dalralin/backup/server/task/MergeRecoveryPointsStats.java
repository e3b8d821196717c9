package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * Statistics of a merge of recovery points, kept in the execution context under
 * "mergeRecoveryPointsStats".
 */
public class MergeRecoveryPointsStats implements Serializable {
	/**
	 * A fixed serialVersionUID lets stored stats deserialize after compatible changes to this
	 * class.
	 */
	static final long serialVersionUID = 1L;

	public MergeRecoveryPointsStats() {
	}
}
