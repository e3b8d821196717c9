/*
 * Checks that stopping or killing a TaskSignal marks it interrupted and keeps the message.
 * Stopping also interrupts the BlockStoreSignals registered with it, whether they were added
 * before the stop or after it.
 */
package com.dalralin.backup.server.om.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreSignal;

import org.junit.Test;

public class TaskSignalTest {

	@Test
	public void stopAndKillInterruptTaskAndItsBlockStoreJobs() throws Exception {
		TaskSignal signal = new TaskSignal();
		BlockStoreSignal before = new BlockStoreSignal();
		signal.addExtendedSignal("before", before);
		// Without a stop or kill this returns normally.
		signal.checkInterrupt();
		assertFalse(signal.hasInterrupt());

		signal.stop("stopped");
		assertTrue(signal.hasInterrupt());
		assertEquals("stopped", signal.getMessage());
		assertTrue(before.isInterrupted());
		try {
			// Once stopped, the check throws InterruptedException.
			signal.checkInterrupt();
			fail();
		} catch (InterruptedException e) {
		}
		// A block store job registered late is interrupted at once.
		BlockStoreSignal after = new BlockStoreSignal();
		signal.addExtendedSignal("after", after);
		assertTrue(after.isInterrupted());

		TaskSignal killed = new TaskSignal();
		// kill interrupts the signal just as stop does, with its own message.
		killed.kill("failed");
		assertTrue(killed.hasInterrupt());
		assertEquals("failed", killed.getMessage());
	}
}
