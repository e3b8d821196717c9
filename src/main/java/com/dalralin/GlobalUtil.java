package com.dalralin;

/**
 * Values shared across the server. Nothing in the server assigns them, so each carries its own
 * value here.
 */
public class GlobalUtil {
	/**
	 * The configuration directory, relative to the working directory, with no trailing "/" (callers
	 * append "/" and the file name).
	 */
	public static String configDir = "conf";
}
