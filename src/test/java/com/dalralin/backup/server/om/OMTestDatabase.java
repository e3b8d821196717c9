package com.dalralin.backup.server.om;

import com.dalralin.DerbyWrapper;
import com.dalralin.HibernateWrapper;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the object-model database once per test JVM, as Main's wrappers do: Derby on a scratch
 * directory, then the Hibernate wrapper, unless another test class started it. Derby reads
 * derby.system.home only when it boots, so all test classes share one database and clean up the
 * rows they make.
 */
public class OMTestDatabase {
	private static File dataDir = null;

	/**
	 * Synchronized so that two callers cannot both pass the check and start the wrappers twice.
	 */
	public static synchronized void start() throws Exception {
		if (dataDir == null && !DerbyWrapper.getInstance().isStarted()) {
			// A fresh directory for each start, so no rows from an earlier run are read.
			File dir = Files.createTempDirectory("om-test").toFile();
			DerbyWrapper.getInstance().setDataPath(dir.getAbsolutePath());
			DerbyWrapper.getInstance().start();
			HibernateWrapper.getInstance().start();
			// Set only after every step has succeeded.
			dataDir = dir;
		}
	}
}
