/*
 * Checks CDP3Feature's table of known feature ids and their names, and how values print: boolean
 * features as true or false, count features as a number or "unlimited".
 */
package com.dalralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CDP3FeatureTest {

	@Test
	public void everyValidFeatureHasANameThatMapsBack() {
		// Each of the 13 ids must be valid and have a name that maps back to the same id.
		assertEquals(13, CDP3Feature.VALID_FEATURES.length);
		for (long id : CDP3Feature.VALID_FEATURES) {
			assertTrue(CDP3Feature.isValidFeature(id));
			assertEquals(id, CDP3Feature.featureToLong(CDP3Feature.featureToString(id)));
		}
		// An id outside the table is invalid and its name is "unknown".
		assertFalse(CDP3Feature.isValidFeature(3974883045L));
		assertEquals("unknown", CDP3Feature.featureToString(3974883045L));
		// names must match exactly
		assertEquals(-1, CDP3Feature.featureToLong("windows agents"));
		assertEquals(-1, CDP3Feature.featureToLong(""));
	}

	@Test
	public void booleanFeaturesPrintAsBooleans() {
		// UNLIMITED given to a boolean feature reads as true, and toString joins the name and the
		// value with ": ".
		CDP3Feature trial = new CDP3Feature(3974883058L, CDP3Feature.UNLIMITED);
		assertTrue(trial.isBooleanFeature());
		assertTrue(trial.getValueAsBoolean());
		assertEquals("Free Trial: true", trial.toString());

		// A value of 0 reads as false, and booleanValue treats null as false.
		CDP3Feature pooled = new CDP3Feature(3974883056L, 0);
		assertFalse(pooled.getValueAsBoolean());
		assertEquals("false", pooled.getValueAsString());
		assertFalse(CDP3Feature.booleanValue(null));
	}

	@Test
	public void countFeaturesPrintTheirValueOrUnlimited() {
		// A count other than UNLIMITED prints as the plain number.
		CDP3Feature windows = new CDP3Feature(3974883053L, 5);
		assertFalse(windows.isBooleanFeature());
		assertFalse(windows.isUnlimited());
		assertEquals("Windows Agents: 5", windows.toString());

		CDP3Feature linux = new CDP3Feature(3974883046L, CDP3Feature.UNLIMITED);
		assertTrue(linux.isUnlimited());
		assertEquals("unlimited", linux.getValueAsString());
	}
}
