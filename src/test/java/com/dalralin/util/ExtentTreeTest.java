/*
 * Tests ExtentTree, which keeps the set positions of a fixed range as sorted runs. It checks that
 * overlapping and adjacent runs merge, that counts, run lengths and range checks hold, and that
 * in-place negate, OR and AND give the expected runs.
 */
package com.dalralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExtentTreeTest {
	/**
	 * Builds a tree over count positions from start, then sets each (position, length) pair in
	 * runs, so runs must have an even length.
	 */
	private static ExtentTree tree(long start, long count, long... runs) {
		ExtentTree t = new ExtentTree(start, count);
		for (int i = 0; i < runs.length; i += 2) {
			t.set(runs[i], runs[i + 1]);
		}
		return t;
	}

	@Test
	public void setMergesOverlappingAndAdjacentRuns() {
		// Runs 5..9 and 10..12 touch and merge into 5..12; 20..24 and 30..31 are bridged by 24..30
		// into 20..31, giving 8 + 12 = 20 set bits.
		ExtentTree t = tree(0, 100, 5, 5, 20, 5, 10, 3, 30, 2, 24, 7);

		assertEquals("[0..99]:[[5..12],[20..31]]", t.toString());
		assertEquals(2, t.numExtents());
		assertEquals(20, t.countSetBits());
		assertTrue(t.isSet(12));
		assertFalse(t.isSet(13));
		assertFalse(t.isSet(0));
	}

	@Test
	public void runLengthOfSetAndClearPositions() {
		ExtentTree t = tree(0, 100, 10, 5);

		// At 0 the clear run 0..9 gives 10, at 12 the set run 12..14 gives 3, and at 15 the clear
		// run 15..99 gives 85.
		assertEquals(10, t.runLength(0));
		assertEquals(3, t.runLength(12));
		assertEquals(85, t.runLength(15));
	}

	@Test
	public void outOfRangeIsRejected() {
		// The range is 10..19, so set(18,3) runs past 19, set(9,1) starts below 10 and isSet(20)
		// is past the end, while set(18,2) ends exactly at 19.
		ExtentTree t = tree(10, 10);
		try {
			t.set(18, 3);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			t.set(9, 1);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			t.isSet(20);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		t.set(18, 2);
		assertTrue(t.isSet(19));
	}

	@Test
	public void negateOrAnd() {
		ExtentTree t = tree(0, 20, 0, 5, 10, 3);
		// Set runs 0..4 and 10..12 in 0..19 negate to 5..9 and 13..19.
		t.inPlaceBitwiseNegate();
		assertEquals("[0..19]:[[5..9],[13..19]]", t.toString());

		ExtentTree or = tree(0, 10, 2, 3);
		// The other tree covers 20..29, so the result's range widens to 0..29.
		or.inPlaceBitwiseOr(tree(20, 10, 25, 2));
		assertEquals("[0..29]:[[2..4],[25..26]]", or.toString());

		ExtentTree and = tree(0, 30, 0, 10, 15, 10);
		// 0..9 and 15..24 intersected with 5..19 and 24..29 give 5..9, 15..19 and 24.
		and.inPlaceBitwiseAnd(tree(0, 30, 5, 15, 24, 6));
		assertEquals("[0..29]:[[5..9],[15..19],[24..24]]", and.toString());

		ExtentTree empty = tree(0, 30, 0, 10);
		empty.inPlaceBitwiseAnd(tree(0, 30));
		assertEquals(0, empty.countSetBits());
	}
}
