/*
 * Represents one stored block: its number, compression type, encryption flag, data bytes and an
 * optional MD5 sum. The flags constructor and getFlags convert between these fields and one packed
 * int, with compression in the low four bits and encryption in bit 0x10, while equals and hashCode
 * compare array contents rather than references.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.util.Arrays;

public class Block {	
	protected static final int COMPRESSION_MASK = 0x0F;
	protected static final int ENCRYPTED_FLAG = 0x10;
	
	private long blockNum;
	
	private CompressionType compressionType;
	
	private boolean encrypted;
	
	private byte[] blockData;
	
	private byte[] md5sum;
	

	/**
	 * Rejects a negative block number or null data, but md5sum and compressionType may be null.
	 * Arrays are kept as given, so later changes by the caller show through getBlockData.
	 */
	public Block(long blockNum, CompressionType compressionType, boolean encrypted, byte[] blockData, byte[] md5sum) {
		if(blockNum < 0)
			throw new IllegalArgumentException("Block Number " + blockNum + " cannot be negative");
		if(blockData == null)
			throw new NullPointerException("Block data was null");
		this.blockNum = blockNum;
		this.compressionType = compressionType;
		this.encrypted = encrypted;
		this.blockData = blockData;
		this.md5sum = md5sum;
	}
	
	/**
	 * Example: flags 0x11 gives compression valueOf(1), which is ZLIB, and encrypted true. A low
	 * nibble with no matching CompressionType yields a null compression type.
	 */
	protected Block(long blockNum, int flags, byte[] blockData, byte[] md5sum) {
		this(blockNum, CompressionType.valueOf(flags & COMPRESSION_MASK), (flags & ENCRYPTED_FLAG) != 0, blockData, md5sum);
	}
	
	public final byte[] getBlockData() {
		return blockData;
	}
	
	public final long getBlockNum() {
		return blockNum;
	}
	
	public final CompressionType getCompressionType() {
		return compressionType;
	}
	
	public final boolean isEncrypted() {
		return encrypted;
	}

	public final byte[] getMd5sum() {
		return md5sum;
	}
	
	public final boolean isHasMd5sum() {
		return md5sum != null;
	}
	
	public final int getFlags() {
		int flags = 0;
		
        // A null compression type adds no bits, so it encodes the same as NONE's value 0.
        if (compressionType != null)
                flags |= compressionType.getValue() & COMPRESSION_MASK;
        
        if (encrypted)
                flags |= ENCRYPTED_FLAG;
        
        return flags;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Content-based array hashing keeps this consistent with equals, which uses Arrays.equals.
		result = prime * result + Arrays.hashCode(blockData);
		result = prime * result + (int) (blockNum ^ (blockNum >>> 32));
		result = prime * result
				+ ((compressionType == null) ? 0 : compressionType.hashCode());
		result = prime * result + (encrypted ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(md5sum);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Block other = (Block) obj;
		if (!Arrays.equals(blockData, other.blockData))
			return false;
		if (blockNum != other.blockNum)
			return false;
		if (compressionType == null) {
			if (other.compressionType != null)
				return false;
		} else if (!compressionType.equals(other.compressionType))
			return false;
		if (encrypted != other.encrypted)
			return false;
		if (!Arrays.equals(md5sum, other.md5sum))
			return false;
		return true;
	}
	
}
