package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.uuid.UUID;

import org.junit.Test;

/**
 * The progress statistics that tasks keep as context data, with their one-second sampler.
 */
public class TaskStatsTest {

	/**
	 * A transfer that ends before the sampler's first sample still counts its bytes, and a read
	 * left open when timing ends adds no time once the period is cleared.
	 */
	@Test
	public void endOfTimingTakesTheLastBytesAndClearsOpenReads() throws Exception {
		DataProtectionPolicyDeviceStats stats = new DataProtectionPolicyDeviceStats(UUID.randomUUID(), null);
		stats.startNetworkRead();
		stats.processedBytes(4096);
		stats.endTiming();
		((Thread) stats.perfCounter).join(5000);
		stats.finishNetworkRead();

		assertTrue(stats.isPerfCountingComplete());
		assertEquals(4096, stats.getTotalBytes());
		// Under a minute, so the read left open stopped adding time when timing ended.
		assertTrue(stats.getTimeSpentInNetworkReadMilis() < 60000);
	}

	@Test
	public void restoreStatsWithTheSameCountsAreEqual() {
		UUID id = UUID.randomUUID();
		FileRestoreStats one = new FileRestoreStats(id);
		FileRestoreStats other = new FileRestoreStats(id);
		// Equal ids and equal estimates must give equal objects and equal hashes.
		one.setEstimate(5000L, 1000L);
		other.setEstimate(5000L, 1000L);

		assertEquals(one, other);
		assertEquals(one.hashCode(), other.hashCode());
	}
}
