package com.dalralin.util;

import java.util.Locale;

/**
 * Formats a byte count as a readable size in binary units, the same in every locale
 * (e.g. "512 bytes", "1.50 KB", "2.00 GB").
 */
public class NonLocalizedByteSizeFormatter {
	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB" };

	/**
	 * The unit is chosen from the magnitude, so a negative size (e.g. space past a quota) reads
	 * as "-1.00 GB".
	 */
	public static String getFriendlyString(Number size) {
		double value = size.doubleValue();
		int unit = 0;
		// Stops at EB; example: 1536 gives 1.50 KB, 1023 stays 1023 bytes.
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			// Locale.US keeps the decimal point a dot; byte counts are rounded to whole numbers.
			return String.format(Locale.US, "%d %s", Math.round(value), UNITS[0]);
		}
		return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
	}
}
