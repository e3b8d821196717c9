package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Byte-buffer helpers. Multi-byte values are big-endian (network order).
 */
public class Util {
	@I18NMessage("Cannot access {0} bytes at offset {1} of a buffer of {2} bytes")
	public static final String BUFFER_TOO_SHORT = "Errors.Util.buffer-too-short";
	@I18NMessage("Value {0} does not fit in an unsigned 16-bit field")
	public static final String VALUE_OUT_OF_RANGE = "Errors.Util.value-out-of-range";

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static int readUnsigned16(byte[] buf, int offset) throws UtilException {
		// Two bytes fit in an int, so the cast never loses bits; 0x01 0x02 reads 258.
		return (int) read(buf, offset, 2);
	}

	public static long readUnsigned32(byte[] buf, int offset) throws UtilException {
		// Never negative: four bytes fill at most the low 32 bits.
		return read(buf, offset, 4);
	}

	/**
	 * All 64 bits are returned, so a value of 2^63 or more reads as a negative long.
	 */
	public static long readUnsigned64(byte[] buf, int offset) throws UtilException {
		return read(buf, offset, 8);
	}

	public static void writeUnsigned16(byte[] buf, int offset, int value) throws UtilException {
		// Range is checked before bounds, so a bad value reports VALUE_OUT_OF_RANGE even on a
		// short buffer.
		if (value < 0 || value > 0xFFFF) {
			throw new UtilException(VALUE_OUT_OF_RANGE, value);
		}
		checkBounds(buf, offset, 2);
		buf[offset] = (byte) (value >>> 8);
		buf[offset + 1] = (byte) value;
	}

	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask drops sign extension, so byte -1 gives "ff".
			sb.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * Closes the stream if there is one; a failure to close is ignored.
	 */
	public static void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// nothing more can be done with it
		}
	}

	private static long read(byte[] buf, int offset, int size) throws UtilException {
		checkBounds(buf, offset, size);
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (buf[offset + i] & 0xFF);
		}
		return value;
	}

	private static void checkBounds(byte[] buf, int offset, int size) throws UtilException {
		// Written as a subtraction so a large offset plus size cannot overflow int.
		if (offset < 0 || buf.length - offset < size) {
			throw new UtilException(BUFFER_TOO_SHORT, size, offset, buf.length);
		}
	}
}
