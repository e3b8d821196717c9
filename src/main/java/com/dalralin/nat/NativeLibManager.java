/*
 * No native library exists for this server: the classes of com.dalralin.nat do their work with
 * the JDK (java.nio.file). load() therefore has nothing to load.
 */
package com.dalralin.nat;

/**
 * Has no state; load() may be called any number of times with no effect.
 */
public class NativeLibManager {
	private NativeLibManager() {
	}

	/**
	 * Does nothing: there is no native library.
	 */
	public static void load() {
	}
}
