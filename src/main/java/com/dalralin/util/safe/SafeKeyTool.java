package com.dalralin.util.safe;

/**
 * Classifies the edition id of the loaded key (ParsedFile.getType, read through
 * LicenseManager.getTimestamp). An id outside ParsedFile.VALID_TYPES, and -1 (no key loaded),
 * belongs to no edition.
 * <p>
 * The edition names are hidden in ParsedFile.idOf/nameOf, so the tree does not say which id
 * belongs to which set. The ids fall in three ranges, one per feature set; every valid id is a
 * platform version.
 */
public final class SafeKeyTool {

	private static final long[] FEATURE_SET_ONE = { 3974885627L, 3974885629L };
	private static final long[] FEATURE_SET_TWO = { 15873120L, 15873113L };
	private static final long[] FEATURE_SET_THREE = { 13L, 131L, 132L };

	private SafeKeyTool() {
	}

	/**
	 * Linear scan over a few ids; -1 matches none of them.
	 */
	private static boolean contains(long[] ids, long id) {
		for (long known : ids) {
			if (known == id) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPlatformVersion(long id) {
		// Membership here is checked apart from the three sets below; the code does not check one
		// against the others.
		return contains(ParsedFile.VALID_TYPES, id);
	}

	public static boolean isFeatureSetOne(long id) {
		return contains(FEATURE_SET_ONE, id);
	}

	public static boolean isFeatureSetTwo(long id) {
		return contains(FEATURE_SET_TWO, id);
	}

	public static boolean isFeatureSetThree(long id) {
		return contains(FEATURE_SET_THREE, id);
	}
}
