package com.dalralin;

/**
 * Fixed values shared across the server, not read from any configuration.
 */
public class GlobalConstants {
	/** Base name of the message resource bundle (messages.properties on the class path). */
	public static final String bundleBaseName = "messages";

	/**
	 * Port of the default agent, passed to Agent(String, Integer): the agent's own default port.
	 */
	public static final Integer defaultAgentPort = 1167;
}
