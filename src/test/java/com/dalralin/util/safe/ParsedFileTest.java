package com.dalralin.util.safe;

import static org.junit.Assert.fail;

import org.junit.Test;

public class ParsedFileTest {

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
	 * Malformed key files are refused. The embedded public keys are hidden (empty), so today the
	 * refusal comes when they are decoded, before the header is read; either way the file is
	 * refused with an ActivationException and nothing is parsed.
	 */
	@Test
	public void malformedKeyFilesAreRefused() {
		byte[][] files = {
				new byte[0], // empty
				{ (byte) 0xEC, (byte) 0xEB, (byte) 0xE5 }, // shorter than the tag
				header(0xECEBE5F8L, 65792, 0, 0), // bad magic
				header(0xECEBE5F9L, 65793, 0, 0), // bad version
				header(0xECEBE5F9L, 65792, 64, 10), // payload shorter than its length
		};
		for (byte[] file : files) {
			try {
				new ParsedFile(file, 0, file.length);
				fail("accepted a malformed key file of " + file.length + " bytes");
			} catch (ActivationException e) {
				// refused
			}
		}
	}
}
