/*
 * Checks the UUID class: its text form built from two 64-bit halves, parsing in either letter
 * case, equal values and hashes for parsed text, random ids that differ, ordering, and refusal of
 * malformed text.
 */
package com.dalralin.backup.server.om.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UUIDTest {
	private static final String TEXT = "01234567-89ab-cdef-fedc-ba9876543210";

	@Test
	public void textFormMatchesTheTwoHalves() {
		// The first half supplies the first 16 hex digits and the second half the last 16, with
		// dashes in between.
		UUID id = new UUID(0x0123456789abcdefL, 0xfedcba9876543210L);

		assertEquals(TEXT, id.toString());
		assertEquals(id, UUID.fromString(TEXT));
		// Upper-case text parses to the same value.
		assertEquals(id, new UUID(TEXT.toUpperCase()));
		assertEquals(id.hashCode(), UUID.fromString(TEXT).hashCode());
		UUID random = UUID.randomUUID();
		assertEquals(random, UUID.fromString(random.toString()));
		assertNotEquals(random, UUID.randomUUID());
	}

	@Test
	public void ordersByMostThenLeastSignificantHalf() {
		// The most significant half decides first; the least significant half only breaks ties.
		assertTrue(new UUID(1, 5).compareTo(new UUID(2, 0)) < 0);
		assertTrue(new UUID(1, 5).compareTo(new UUID(1, 4)) > 0);
		// Halves compare as signed longs, so -1 sorts before 0.
		assertTrue(new UUID(-1, 0).compareTo(new UUID(0, 0)) < 0);
		assertEquals(0, new UUID(3, 3).compareTo(new UUID(3, 3)));
	}

	@Test
	public void malformedTextIsRejected() {
		try {
			UUID.fromString("not-a-uuid");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
