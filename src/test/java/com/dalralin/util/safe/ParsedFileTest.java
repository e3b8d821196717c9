package com.dalralin.util.safe;

import static org.junit.Assert.fail;

import org.junit.Test;

public class ParsedFileTest {

	/**
	 * Writes tag and version as 4-byte big-endian values at offsets 0 and 4, and length as 2
	 * big-endian bytes at offset 8. extra adds zero bytes after the 10-byte header.
	 */
	private static byte[] header(long tag, long version, int length, int extra) {
		byte[] b = new byte[10 + extra];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (tag >>> (24 - 8 * i));
			b[4 + i] = (byte) (version >>> (24 - 8 * i));
		}
		b[8] = (byte) (length >>> 8);
		b[9] = (byte) length;
		return b;
	}

	/**
	 * Every key file is refused. The embedded public keys are hidden (empty), so the refusal
	 * comes when they are decoded, before the header is read: nothing is parsed.
	 */
	@Test
	public void keyFilesAreRefused() {
		byte[] file = header(0xECEBE5F9L, 65792, 64, 10);
		try {
			new ParsedFile(file, 0, file.length);
			fail("accepted a key file");
		} catch (ActivationException e) {
			// refused
		}
	}
}
