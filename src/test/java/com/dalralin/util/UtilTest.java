/*
 * Tests Util's big-endian unsigned reads and 16-bit write, its rejection of short buffers and
 * oversized values, hex output and closing a null stream.
 */
package com.dalralin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UtilTest {
	/**
	 * Bytes with the high bit set check that results come back unsigned rather than sign-extended.
	 */
	private static final byte[] BYTES = { 0x01, 0x02, (byte) 0xFF, (byte) 0xFE, 0x7F, 0x00, (byte) 0x80, 0x10 };

	@Test
	public void readsBigEndianUnsignedValues() throws UtilException {
		assertEquals(0x0102, Util.readUnsigned16(BYTES, 0));
		assertEquals(0xFFFE, Util.readUnsigned16(BYTES, 2));
		// The four bytes at offset 2 read as FF FE 7F 00, held in a long so they stay positive.
		assertEquals(0xFFFE7F00L, Util.readUnsigned32(BYTES, 2));
		assertEquals(0x0102FFFE7F008010L, Util.readUnsigned64(BYTES, 0));
	}

	@Test
	public void writeUnsigned16IsBigEndianAndReadsBack() throws UtilException {
		byte[] buf = new byte[3];
		Util.writeUnsigned16(buf, 1, 0xABCD);

		assertArrayEquals(new byte[] { 0, (byte) 0xAB, (byte) 0xCD }, buf);
		assertEquals(0xABCD, Util.readUnsigned16(buf, 1));
	}

	@Test
	public void shortInputOrBadValueIsRejected() {
		byte[] four = new byte[4];
		// Offset 1 plus 4 bytes, and offset 3 plus 2 bytes, both end past a 4-byte buffer; 0x10000
		// needs 17 bits.
		assertFails(() -> Util.readUnsigned32(four, 1));
		assertFails(() -> Util.writeUnsigned16(four, 3, 1));
		assertFails(() -> Util.writeUnsigned16(four, 0, 0x10000));
	}

	@Test
	public void toHexAndCloseStream() {
		assertEquals("0102fffe7f008010", Util.toHex(BYTES));
		assertEquals("", Util.toHex(new byte[0]));
		// Passes when closing null does not throw.
		Util.closeStream(null);
	}

	private interface Call {
		void run() throws UtilException;
	}

	/**
	 * Fails the test when the call returns normally; any exception other than UtilException
	 * propagates.
	 */
	private static void assertFails(Call call) {
		try {
			call.run();
			fail("UtilException expected");
		} catch (UtilException expected) {
		}
	}
}
