/*
 * Pairs a block number with its checksum bytes, as ChecksumIterator returns them. The array is
 * stored and returned as given, not copied.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * The checksum of one block.
 */
public class Checksum {
	private final long blockNum;
	private final byte[] checkSum;

	public Checksum(long blockNum, byte[] checkSum) {
		this.blockNum = blockNum;
		this.checkSum = checkSum;
	}

	public long getBlockNum() {
		return blockNum;
	}

	public byte[] getCheckSum() {
		return checkSum;
	}
}
