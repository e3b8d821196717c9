/*
 * Checks how ServerOptions.processOptions turns a parsed command line into system properties.
 * Names in the flag list become "TRUE", names in the value list take the option's argument, and
 * --help ends the processing, so options given after it are not set.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.junit.After;
import org.junit.Test;

public class ServerOptionsTest {
	private static final String[] PROPS = { "infratest.flag", "infratest.dir", "help" };

	private final Options options = new Options();

	public ServerOptionsTest() {
		options.addOption(new Option("f", "infratest.flag", false, "a flag"));
		options.addOption(new Option("d", "infratest.dir", true, "a value option"));
		options.addOption(new Option("h", "help", false, "usage"));
	}

	@After
	public void clearProperties() {
		// System properties are global to the JVM, so each test clears the ones it may have set.
		for (String p : PROPS) {
			System.clearProperty(p);
		}
	}

	private void process(String... args) throws Exception {
		CommandLine line = new PosixParser().parse(options, args);
		// help is in neither list, yet it is still set to "TRUE" when given.
		ServerOptions.processOptions(line, options, new String[] { "infratest.flag" },
				new String[] { "infratest.dir" }, "server");
	}

	@Test
	public void flagsBecomeTrueAndValueOptionsTheirValue() throws Exception {
		process("--infratest.flag", "--infratest.dir", "/var/data");

		assertEquals("TRUE", System.getProperty("infratest.flag"));
		assertEquals("/var/data", System.getProperty("infratest.dir"));
		assertNull(System.getProperty("help"));
	}

	@Test
	public void helpStopsTheLoop() throws Exception {
		process("-f", "--help", "-d", "x");

		assertEquals("TRUE", System.getProperty("infratest.flag"));
		assertEquals("TRUE", System.getProperty("help"));
		assertNull(System.getProperty("infratest.dir"));
	}
}
