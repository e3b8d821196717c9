package com.dalralin.util.misc;

/**
 * Answers edition questions for code that must not reach into the licence classes itself.
 * DataProtectionPolicyTask asks whether the server is the standard edition, in which case a
 * policy may exclude the agent's known disk safes from its backups. Nothing in the tree says
 * which licence makes the standard edition, so no edition is reported.
 */
public class UIInsulator {
	/**
	 * One shared instance, made when the class loads.
	 */
	private static final UIInsulator instance = new UIInsulator();

	private UIInsulator() {
	}

	public static UIInsulator getInstance() {
		return instance;
	}

	/**
	 * Returns false whatever licence is loaded.
	 */
	public boolean isStandardEdition() {
		return false;
	}
}
