/*
 * Checks that KeyValue stores bytes as MIME Base64 that decodes back unchanged, and that an
 * undecodable value decodes to no bytes.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyValueTest {

	@Test
	public void valuesAreMimeBase64() {
		// 100 bytes encode to 136 characters, so the value spans two lines.
		byte[] digest = new byte[100];
		for (int i = 0; i < digest.length; i++) {
			digest[i] = (byte) (i * 7);
		}
		KeyValue entry = new KeyValue(3974881763L, null);
		entry.setEncodedValue(digest);
		// 76 characters per line, lines split by "\n"
		assertEquals(76, entry.getValue().indexOf('\n'));
		assertArrayEquals(digest, entry.getDecodedValue());
	}

	@Test
	public void undecodableValueGivesNoBytes() {
		assertEquals(0, KeyValue.decode("QUJ=D").length);
	}
}
