package com.dalralin.util.safe;

import java.util.Date;

import com.dalralin.GeneralService;
import com.dalralin.util.CDP3Feature;

/**
 * The limits of the licence that LicenseManager has loaded: expiry and allowed devices.
 * <p>
 * Every answer comes from the raw state of LicenseManager.getExistingInstance(). With no
 * instance, or with no key loaded, nothing is allowed. It does not call LicenseManager.isReady,
 * isExpired or getExpiryDate, which call back into this class.
 */
public final class LicenseLimits {

	/** Features that carry an agent count: Linux, Linux Control Panel, Windows, Generic agents. */
	private static final long[] DEVICE_FEATURES = { 3974883046L, 3974883047L, 3974883053L, 3974883057L };

	private static final LicenseLimits instance = new LicenseLimits();

	private LicenseLimits() {
	}

	public static LicenseLimits getInstance() {
		return instance;
	}

	/**
	 * @return the licence manager if a key is loaded, else null
	 */
	private static LicenseManager loadedLicense() {
		// Does not create a manager; until one exists, every answer below is "nothing allowed".
		LicenseManager manager = LicenseManager.getExistingInstance();
		if (manager == null || !manager.isValid()) {
			return null;
		}
		return manager;
	}

	/**
	 * @return true if the loaded key has an expiry (0 hours means none)
	 */
	public boolean hasExpiry() {
		LicenseManager manager = loadedLicense();
		// getCount is the expiry in hours; 0 or less means the key never expires.
		return manager != null && manager.getCount() > 0;
	}

	/**
	 * @return the loaded key's expiry, or null if there is no key or no expiry
	 */
	public Date getExpiryDate() {
		LicenseManager manager = loadedLicense();
		if (manager == null || manager.getCount() <= 0) {
			return null;
		}
		return LicenseManager.hoursToDate(manager.getCount());
	}

	/**
	 * @return true if a key is loaded and it is not past its expiry
	 */
	public boolean isLicenseValid() {
		if (loadedLicense() == null) {
			return false;
		}
		Date expiry = getExpiryDate();
		// An expiry equal to now is not after now, so the licence is already invalid then.
		return expiry == null || expiry.after(new Date());
	}

	/**
	 * @return the sum of the loaded key's agent counts, UNLIMITED if any of them is unlimited, 0
	 *         with no key
	 */
	public long getAllowedDevices() {
		LicenseManager manager = loadedLicense();
		if (manager == null) {
			return 0;
		}
		long allowed = 0;
		// A feature the key lacks adds nothing. Example: counts 5 and 10 give 15.
		for (long id : DEVICE_FEATURES) {
			CDP3Feature feature = manager.getFeature(id);
			if (feature == null) {
				continue;
			}
			if (feature.isUnlimited()) {
				// One unlimited feature makes the total unlimited, whatever the others hold or
				// their order.
				return CDP3Feature.UNLIMITED;
			}
			allowed += feature.getValue();
		}
		return allowed;
	}

	/**
	 * @return true if a key is loaded, it is not past its expiry, and the agent count does not
	 *         exceed the allowed devices
	 */
	public boolean isWithinLimits() {
		if (!isLicenseValid()) {
			return false;
		}
		long allowed = getAllowedDevices();
		// Unlimited skips the agent count, so no registered service is needed.
		if (allowed == CDP3Feature.UNLIMITED) {
			return true;
		}
		GeneralService service = SafeServiceRegistry.get();
		if (service == null) {
			// With no registered service the agent count is unknown, so the limits do not hold.
			return false;
		}
		// Equal is within: 15 allowed with 15 agents is true, 16 agents is false.
		return service.getAgentCount() <= allowed;
	}

	/**
	 * Reloads the key file.
	 */
	public void refresh() {
		LicenseManager manager = LicenseManager.getExistingInstance();
		if (manager != null) {
			// With no manager yet, nothing is reloaded and none is created.
			manager.reload();
		}
	}
}
