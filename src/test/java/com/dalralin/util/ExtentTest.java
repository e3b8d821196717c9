package com.dalralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Test;

public class ExtentTest {
	@Test
	public void endAndContains() {
		Extent e = new Extent(5, 5);

		assertEquals(9, e.intervalEnd());
		assertFalse(e.intervalContains(4));
		assertTrue(e.intervalContains(5));
		assertTrue(e.intervalContains(9));
		assertFalse(e.intervalContains(10));
		assertFalse(new Extent(5, 0).intervalContains(5));
		assertEquals("[5..9]", e.toString());
	}

	@Test
	public void ordersByStartOnly() {
		TreeSet<Extent> set = new TreeSet<Extent>();
		Extent e = new Extent(10, 3);
		set.add(e);
		set.add(new Extent(2, 1));

		assertEquals(0, e.compareTo(new Extent(10, 0)));
		assertSame(e, set.floor(new Extent(11, 0)));
		e.length = 100;
		assertSame(e, set.ceiling(new Extent(10, 0)));
		assertEquals(2, set.first().start);
	}
}
