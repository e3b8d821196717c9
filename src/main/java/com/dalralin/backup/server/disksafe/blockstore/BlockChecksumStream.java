package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.Extent;

import mazz.i18n.annotation.I18NMessage;

/**
 * Pairs a checksum reader with an extent reader and ends when the checksum reader runs out.
 */
public class BlockChecksumStream implements ItemReader<Checksum> {
	/**
	 * Error message populated when the stream of checksums for the
	 * recovery point cannot be read.
	 */
	@I18NMessage(
		"Failed to read next checksum from recovery point {0}"
	)
	public static final String NEXT_CHECKSUM_ERROR_KEY = "Errors.Blockstore.failed-to-read-next-checksum-from-recovery-point";

	
	
	long recoveryPointID;
	
	ItemReader<Checksum> checksums;
	
	ItemReader<Extent> extents;
	
	boolean finished = false;
	
	/**
	 * Creates a new BlockChecksumStream instance. 
	 * @param recoveryPointID The identifier of the associated recovery point.
	 * @param checksums A reader for the checksums.
	 * @param blockExtents A reader for the stored block extents. 
	 */
	BlockChecksumStream(long recoveryPointID, ItemReader<Checksum> checksums, ItemReader<Extent> blockExtents) {
		this.recoveryPointID = recoveryPointID;
		this.checksums = checksums;
		this.extents = blockExtents;
	}

	/**
	 * Closes the stream and frees related resources.
	 */
	@Override
	public void close() {
		// Closes both readers; if the first close throws, the second is not closed.
		this.checksums.close();
		this.extents.close();
	}

	/**
	 * Reads the next checksum from the stream. When the stream is at its end, null is returned.
	 * 
	 */
	@Override
	public Checksum next() throws BlockStoreException {
		if (this.finished) return null; //Nothing left.
		
		// The extent reader is advanced in step with the checksums so the two streams stay
		// aligned; its value is not used.
		this.extents.next(); //Read next extent. 
		Checksum sum = this.checksums.next(); //Read associated checksum
		
		// Once a null checksum is seen the stream stays finished, and later calls return null
		// without touching either reader.
		if (sum == null) {
			this.finished = true;
		}
		
		return sum;
	}
	
	/**
	 * Call the next() method until this method returns true, at which 
	 * point the iterator is finished.
	 * @return true if the iterator is finished, otherwise false.
	 */
	@Override
	public final boolean isFinished() {
		return finished;
	}

}
