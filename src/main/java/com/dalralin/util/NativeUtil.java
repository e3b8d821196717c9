package com.dalralin.util;

import java.util.Locale;

/**
 * Facts about the platform the server runs on.
 */
public class NativeUtil {
	public static boolean isLinux() {
		// Matches any case of "linux" at the start; a missing os.name gives false.
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("linux");
	}
}
