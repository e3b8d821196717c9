package com.dalralin.backup.server.disksafe.blockstore;

import java.util.HashMap;
import java.util.Map;

/**
 * Constant values are stored in the low four bits of a block's flags, so any new value must stay
 * within 0 to 15.
 */
public enum CompressionType {
	NONE(0),
	ZLIB(1);
	
	/*
	 * Static map used to quickly retrieve 
	 * enum objects by value
	 */
	private static Map<Integer, CompressionType> byValue = new HashMap<Integer, CompressionType>();
	static {
		for (CompressionType x : CompressionType.values()) {
			byValue.put(x.getValue(), x);
		}
	}
	
	private int value;
	
	CompressionType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Quick value lookup
	 */
	static CompressionType valueOf(int typeAsInt) {
		// Returns null for any value with no matching constant, so callers decoding stored flags
		// must handle null.
		return byValue.get(typeAsInt);
	}
}
