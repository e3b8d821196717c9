package com.dalralin;

/**
 * Called once after the server has started. It has nothing to watch and leaves the licence state
 * alone.
 */
public class Monitor {
	/**
	 * Returns at once; main is neither read nor kept.
	 */
	public static void monitor(Main main) {
	}
}
