package com.dalralin.util.safe;

/**
 * Bit-flag helpers.
 */
public final class FlagUtil {

	private FlagUtil() {
	}

	/**
	 * @return true if any bit of <code>flag</code> is set in <code>value</code>
	 */
	public static boolean hasFlag(int value, int flag) {
		// True if any bit matches: hasFlag(4, 6) is true; a zero flag is always false.
		return (value & flag) != 0;
	}
}
