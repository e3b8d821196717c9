package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;

/**
 * The licence bootstrap that ServiceWrapper runs at start, in this order: Ra, Re, Rk.
 * <p>
 * It only loads the key file; it makes no contact with the licence server. A missing or
 * rejected key is logged by LicenseManager, does not stop the start, and grants nothing.
 */
public final class Ru {

	private Ru() {
	}

	/**
	 * Creates the licence manager on the conf dir, which loads the key file. This is the call that
	 * makes LicenseManager.getExistingInstance() non-null.
	 */
	public static void Ra() {
		// Must run before Re: refresh does nothing while no manager exists.
		LicenseManager.getInstance(GlobalUtil.configDir);
	}

	/**
	 * Reloads the key file through the licence limits.
	 */
	public static void Re() throws ServerException {
		// Reloads the key file that Ra loaded; it never creates the manager.
		LicenseLimits.getInstance().refresh();
	}

	/**
	 * Nothing left to set up once the key is loaded.
	 */
	public static void Rk() {
	}
}
