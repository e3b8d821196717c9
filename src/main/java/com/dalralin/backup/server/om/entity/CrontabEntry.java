package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A schedule in crontab form: five fields "minute hour day-of-month month day-of-week", each
 * "*", a number, a range "a-b", a step "* /n" or "a-b/n" (written without the space), or a comma
 * list of these. Day of week runs 0-7, with 0 and 7 both Sunday. As in cron, when both day fields
 * are restricted a day matching either one runs.
 */
@Embeddable
public class CrontabEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These are the inclusive bounds of each field, in the order minute, hour, day-of-month,
	 * month, day-of-week. A day of week of 7 passes the check and is then folded to 0.
	 */
	private static final int[][] RANGES = { { 0, 59 }, { 0, 23 }, { 1, 31 }, { 1, 12 }, { 0, 7 } };

	/**
	 * Looking further ahead than this finds nothing that was not found before (leap days repeat
	 * within 8 years).
	 */
	private static final int SEARCH_YEARS = 8;

	@Column
	protected String cronExpression;

	/**
	 * The parsed fields are not stored; they are rebuilt from cronExpression when first needed,
	 * since the persistence provider sets only the expression.
	 */
	private transient BitSet[] fields;

	public CrontabEntry() {
	}

	public CrontabEntry(String cronExpression) throws ParseException {
		// The expression is parsed before any field is assigned, so a bad expression leaves the
		// entry unchanged.
		this.fields = parse(cronExpression);
		this.cronExpression = cronExpression;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) throws ParseException {
		this.fields = parse(cronExpression);
		this.cronExpression = cronExpression;
	}

	public Date getNextRunTime() {
		return getNextRunTime(new Date());
	}

	/**
	 * The first whole minute strictly after the given time that matches, or null when none comes
	 * (such as February 30th).
	 */
	public Date getNextRunTime(Date after) {
		BitSet[] f = getFields();
		Calendar cal = Calendar.getInstance();
		cal.setTime(after);
		// Truncating to the minute and then adding one makes the result strictly later than the
		// given time. For example, 10:15:30 and 10:15:00 both start the search at 10:16:00.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		int lastYear = cal.get(Calendar.YEAR) + SEARCH_YEARS;

		while (cal.get(Calendar.YEAR) <= lastYear) {
			// Calendar months run 0-11, while the cron field runs 1-12.
			if (!f[3].get(cal.get(Calendar.MONTH) + 1)) {
				// The day is reset to 1 before the month is added. Otherwise Calendar would clamp
				// the day: January 31 plus one month gives February 28, and the search would skip
				// February 1-27.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.MONTH, 1);
			} else if (!dayMatches(f, cal)) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			} else if (!f[1].get(cal.get(Calendar.HOUR_OF_DAY))) {
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.HOUR_OF_DAY, 1);
			} else if (!f[0].get(cal.get(Calendar.MINUTE))) {
				cal.add(Calendar.MINUTE, 1);
			} else {
				return cal.getTime();
			}
		}
		return null;
	}

	private static boolean dayMatches(BitSet[] f, Calendar cal) {
		boolean domMatch = f[2].get(cal.get(Calendar.DAY_OF_MONTH));
		// Calendar gives Sunday as 1, so subtracting 1 maps Sunday to 0 and Saturday to 6, the
		// cron values.
		boolean dowMatch = f[4].get(cal.get(Calendar.DAY_OF_WEEK) - 1);
		// A field counts as unrestricted whenever all of its values are set, however it was
		// written. For example, "1-31" is treated the same as "*".
		boolean domAll = f[2].cardinality() == 31;
		boolean dowAll = f[4].cardinality() == 7;
		if (!domAll && !dowAll) {
			return domMatch || dowMatch;
		}
		// Here at least one field is unrestricted, so this amounts to testing only the other
		// field.
		return domMatch && dowMatch;
	}

	private BitSet[] getFields() {
		// The fields are rebuilt from the stored expression. A null or invalid expression throws
		// an IllegalStateException here, on first use rather than when the entry is loaded.
		if (fields == null) {
			try {
				fields = parse(cronExpression);
			} catch (ParseException e) {
				throw new IllegalStateException("Invalid cron expression: " + cronExpression, e);
			}
		}
		return fields;
	}

	private static BitSet[] parse(String expression) throws ParseException {
		if (expression == null) {
			throw new ParseException("Cron expression is null", 0);
		}
		// Fields are separated by runs of whitespace. An empty or blank expression yields one part
		// and is rejected.
		String[] parts = expression.trim().split("\\s+");
		if (parts.length != 5) {
			throw new ParseException("Cron expression needs 5 fields: " + expression, 0);
		}
		BitSet[] result = new BitSet[5];
		for (int i = 0; i < 5; i++) {
			result[i] = parseField(parts[i], RANGES[i][0], RANGES[i][1], expression);
		}
		// Sunday may be written as 7.
		if (result[4].get(7)) {
			result[4].set(0);
			result[4].clear(7);
		}
		return result;
	}

	private static BitSet parseField(String field, int min, int max, String expression) throws ParseException {
		// Each value is used directly as its bit index, so bits below min are never set.
		BitSet bits = new BitSet(max + 1);
		for (String item : field.split(",")) {
			try {
				int step = 1;
				int slash = item.indexOf('/');
				if (slash >= 0) {
					step = Integer.parseInt(item.substring(slash + 1));
					item = item.substring(0, slash);
				}
				int from;
				int to;
				if (item.equals("*")) {
					from = min;
					to = max;
				} else if (item.indexOf('-') > 0) {
					from = Integer.parseInt(item.substring(0, item.indexOf('-')));
					to = Integer.parseInt(item.substring(item.indexOf('-') + 1));
				} else {
					from = Integer.parseInt(item);
					// A single start value with a step runs up to max. For example, "5/20" in
					// minutes sets 5, 25 and 45.
					to = slash >= 0 ? max : from;
				}
				if (from < min || to > max || from > to || step < 1) {
					throw new ParseException("Value out of range in cron expression: " + expression, 0);
				}
				for (int v = from; v <= to; v += step) {
					bits.set(v);
				}
			} catch (NumberFormatException e) {
				// The message names the whole field, not just the item that failed to parse.
				throw new ParseException("Invalid field '" + field + "' in cron expression: " + expression, 0);
			}
		}
		return bits;
	}

	@Override
	public String toString() {
		return cronExpression;
	}
}
