package com.dalralin;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ServerOptions {
	/**
	 * Copies the parsed command line options into system properties.
	 * Flag options are set to "TRUE", value options to their value.
	 */
	public static void processOptions(CommandLine line, Options options,
			String flags[], String valueOptions[], String cmdLineSyntax) throws Exception {
		// Options are handled in the order they were parsed; a "help" option stops the loop, so
		// later options are not copied.
		Option[] olist = line.getOptions();
		Option opt;
		String lo;
		try {
			for (int i = 0, e = olist.length; i < e; i++) {
				opt = olist[i];
				lo = opt.getLongOpt();
				boolean flagSet = false;
				
				if (lo != null) {
					// -help
					if (lo.equals("help")) {
						(new HelpFormatter()).printHelp(cmdLineSyntax, options);
						// Callers check this property to tell that help was shown and startup
						// should stop.
						System.setProperty("help", "TRUE");
						break;
					} else {
						
						// Check simple flag options
						if (!flagSet) {
							// A name listed as a flag wins over the same name listed as a value
							// option, because the value loop runs only when no flag matched.
							for (int ii = 0; ii < flags.length; ++ii) {
								if (lo.equals(flags[ii])) {
									System.setProperty(flags[ii], "TRUE");
									flagSet = true;
									break;
								}
							}
						}

						// Check value options if the option was no flag
						if (!flagSet) {
							for (int ii = 0; ii < valueOptions.length; ++ii) {
								if (lo.equals(valueOptions[ii])) {
									// A value option given without a value has no value to store
									// here.
									System.setProperty(valueOptions[ii], opt
											.getValue());
									break;
								}
							}
						}						
					
					}
				}
			}
		} catch (SecurityException e2) {

			// A SecurityException is reported and rethrown; any other exception is only printed,
			// and the caller carries on.
			System.err
					.println("Setting system property failed.  Reason: "
							+ e2.getMessage());
			throw e2;
		} catch (Exception e2) {
			System.err.println("Internal error: " + e2.getMessage());
		}
		
	}
}
