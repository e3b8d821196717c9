/*
 * Extends Block with an int firstIncremental that is stored at construction and only read back.
 * The constructors mirror Block's, decoding a packed flags int where one is given.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public class IncrementalBlock extends Block {

	private int firstIncremental;

	protected IncrementalBlock(int firstIncremental, long blockNum,
			CompressionType compressionType, boolean encrypted, byte[] blockData,
			byte[] md5sum) {
		super(blockNum, compressionType, encrypted, blockData, md5sum);
		this.firstIncremental = firstIncremental;
	}

	protected IncrementalBlock(int firstIncremental, long blockNum, int flags,
			byte[] blockData, byte[] md5sum) {
		super(blockNum, flags, blockData, md5sum);
		this.firstIncremental = firstIncremental;
	}
	
	/**
	 * Passes a null MD5 sum, so isHasMd5sum returns false for blocks built this way.
	 */
	protected IncrementalBlock(int firstIncremental, long blockNum, int flags,
			byte[] blockData) {
		super(blockNum, flags, blockData, null);
		this.firstIncremental = firstIncremental;
	}

	public int getFirstIncremental() {
		return firstIncremental;
	}
}
