package com.dalralin.backup.server.disksafe.blockstore;

/**
 * An object that is used to read the checksum (MD5Sum) for blocks in 
 * a recovery point.
 *
 */
public class ChecksumLookup 
{

	RecoveryPoint2 recoveryPoint;
	
	ChecksumLookup(RecoveryPoint2 recoveryPoint) {
		this.recoveryPoint = recoveryPoint;
	}
	
	/**
	 * Reads the checksum of the block specified by the block number. A
	 * null value is returned if there is no checksum available. 
	 * @param blockNum 
	 * @return The checksum or null.
	 * @throws BlockStoreException
	 */
	public byte[] readCheckSum(long blockNum) throws BlockStoreException {
		// Delegates to the recovery point; callers must treat a null result as a missing checksum
		// rather than an error.
		return this.recoveryPoint.readCheckSum(blockNum);
	}
	
	/**
	 * Closes the checksum object and frees related resources.
	 */
	public void close() {}
}
