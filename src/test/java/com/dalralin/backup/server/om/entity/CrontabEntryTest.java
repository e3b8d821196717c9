/*
 * Checks CrontabEntry's five-field cron parsing against fixed dates: each field's next run time,
 * the rule for both day fields, dates that never occur, and refusal of malformed expressions. It
 * also checks that a serialized entry still computes times after loading. All times are read and
 * written to the minute, in the JVM's default time zone.
 */
package com.dalralin.backup.server.om.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.task.FrequencyType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CrontabEntryTest {
	/**
	 * Minute precision only: seconds never enter the parsed or formatted dates.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static String next(String expression, String after) throws Exception {
		Date next = new CrontabEntry(expression).getNextRunTime(FORMAT.parse(after));
		// null when no matching time exists, as for 30 February.
		return next == null ? null : FORMAT.format(next);
	}

	@Test
	public void nextRunTimeFollowsEachField() throws Exception {
		// 2026-03-04 is a Wednesday.
		assertEquals("2026-03-04 10:01", next("* * * * *", "2026-03-04 10:00"));
		// The next run is strictly after the given time: at 02:30 itself the answer is the next
		// day's 02:30.
		assertEquals("2026-03-05 02:30", next("30 2 * * *", "2026-03-04 02:30"));
		// From 10:07 the next multiple of 15 minutes is 10:15.
		assertEquals("2026-03-04 10:15", next("*/15 * * * *", "2026-03-04 10:07"));
		// Hours 9, 12, 15 and 18 match; 15:00 itself is excluded, leaving 18:00.
		assertEquals("2026-03-04 18:00", next("0 9-17/3,18 * * *", "2026-03-04 15:00"));
		assertEquals("2027-01-01 00:00", next("0 0 1 1 *", "2026-03-04 10:00"));
		// Sunday as 7; Friday the 6th.
		assertEquals("2026-03-08 00:00", next("0 0 * * 7", "2026-03-04 10:00"));
		// With both day fields restricted either one matches: the 6th is a Friday, before the 15th.
		assertEquals("2026-03-06 00:00", next("0 0 15 * 5", "2026-03-04 10:00"));
		// 29 February next occurs in 2028.
		assertEquals("2028-02-29 00:00", next("0 0 29 2 *", "2026-03-04 10:00"));
		assertNull(next("0 0 30 2 *", "2026-03-04 10:00"));
	}

	@Test
	public void invalidExpressionsAreRefused() {
		// Too few fields, minute 60 (past 59), a non-number and null are each refused.
		for (String bad : new String[] { "* * * *", "60 * * * *", "a * * * *", null }) {
			try {
				new CrontabEntry(bad);
				fail(bad);
			} catch (ParseException e) {
			}
		}
	}

	@Test
	public void expressionIsParsedAgainAfterLoading() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Round-trips the entry through Java serialization.
		new ObjectOutputStream(bytes).writeObject(new CrontabEntry("0 12 * * *"));
		CrontabEntry loaded = (CrontabEntry) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// After 10:00 the next noon is the same day.
		assertEquals("2026-03-04 12:00", FORMAT.format(loaded.getNextRunTime(FORMAT.parse("2026-03-04 10:00"))));

		assertNotNull(TaskSchedule.getNOWSchedule().getCrontabEntry());
		// The NOW expression yields a next run time from the current time.
		assertNotNull(new CrontabEntry(FrequencyType.getNOWCrontabString()).getNextRunTime());
	}
}
