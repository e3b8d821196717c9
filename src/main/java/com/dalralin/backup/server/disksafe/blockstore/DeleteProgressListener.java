/*
 * Receives the progress of BlockStore2.deleteRecoveryPoint: the start and finish of each stage,
 * and blocks deleted counted against blocks found.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Told of the stages of a recovery point delete.
 */
public interface DeleteProgressListener {
	public void startedDelete();

	public void finishedDelete(boolean committed);

	public void startedUnallocated();

	public void finishedUnallocated();

	public void startedResized();

	public void finishedResized();

	public void startedOverwritten();

	public void finishedOverwritten();

	public void deletedBlocks(long deleted, long found);
}
