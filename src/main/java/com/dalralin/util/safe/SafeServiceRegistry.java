package com.dalralin.util.safe;

import com.dalralin.GeneralService;

/**
 * Holds the general service that Main registers at start, for the licence code
 * (LicenseLimits reads the agent count through it).
 */
public final class SafeServiceRegistry {

	/**
	 * Volatile, so a service registered at start is seen by the threads that check the licence,
	 * without locking.
	 */
	private static volatile GeneralService generalService = null;

	private SafeServiceRegistry() {
	}

	public static void register(GeneralService service) {
		// A second registration replaces the first.
		generalService = service;
	}

	/**
	 * @return the registered service, or null if none has been registered
	 */
	public static GeneralService get() {
		return generalService;
	}
}
