package com.dalralin.backup.server.disksafe.blockstore;

/**
 * An object for reading the checksums of the blocks in a recovery 
 * point.
 *
 */
public class ChecksumReader 
{
	RecoveryPoint2 recoveryPoint;
	
	ChecksumReader(RecoveryPoint2 rp) {
		this.recoveryPoint = rp;
	}
	
	/**
	 * Reads the checksum for a specific block in the recovery point. 
	 * The checksum is null if there is no checksum available for the 
	 * block.
	 * @param blockNum
	 * @throws BlockStoreException
	 */
	public byte[] readCheckSum(long blockNum) throws BlockStoreException 
	{
		// Delegates to the recovery point; null means no checksum exists for this block.
		return recoveryPoint.readCheckSum(blockNum);
	}
	
	/**
	 * Closes the reader and frees related resources. 
	 */
	public void close() {}
	
}
