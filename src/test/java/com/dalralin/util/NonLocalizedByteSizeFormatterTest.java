/*
 * Checks that sizes are written in the largest 1024-based unit that fits, with two decimals, and
 * as plain bytes below 1024.
 */
package com.dalralin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NonLocalizedByteSizeFormatterTest {
	@Test
	public void picksTheLargestBinaryUnit() {
		assertEquals("1023 bytes", NonLocalizedByteSizeFormatter.getFriendlyString(1023L));
		assertEquals("1.00 KB", NonLocalizedByteSizeFormatter.getFriendlyString(1024L));
		assertEquals("1.50 MB", NonLocalizedByteSizeFormatter.getFriendlyString(1.5 * 1024 * 1024));
		// Long.MAX_VALUE is just under 2^63, eight exbibytes, so it rounds to 8.00.
		assertEquals("8.00 EB", NonLocalizedByteSizeFormatter.getFriendlyString(Long.MAX_VALUE));
		// negative sizes keep their sign
		assertEquals("-1.00 GB", NonLocalizedByteSizeFormatter.getFriendlyString(-1073741824.0));
	}
}
