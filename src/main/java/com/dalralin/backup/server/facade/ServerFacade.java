/*
 * Static helpers that give the rest of the server a view of the host: filesystem roots on Linux or
 * other platforms, the volumes holding the working directory and each disk safe, and the two
 * properties files in GlobalUtil.configDir. Server settings are delegated to ServerProperties.
 * jetty.properties is read and written here with matching keys, so what changeJettyProperties
 * writes is what getJettyProperties reads back. Changing Jetty settings can also restart the
 * shared JettyWrapper instance, shutting it down before starting it again.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.GlobalUtil;
import com.dalralin.JettyWrapper;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.nat.LinuxVolumeUtil;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.NativeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class ServerFacade {
	protected static Logger logger = LoggerFactory.getLogger(ServerFacade.class);
	private static final String HTTP_ENABLED_PROPERTY = "http-enabled";
	private static final String HTTP_MAX_CONN_PROPERTY = "http-max-connections";
	private static final String HTTP_PORT_PROPERTY = "http-port";
	private static final String SSL_ENABLED_PROPERTY = "ssl-enabled";
	private static final String SSL_PORT_PROPERTY = "ssl-port";
	private static final String KEYSTORE_PATH_PROPERTY = "ssl-keystore";
	private static final String SSL_MAX_CONN_PROPERTY = "ssl-max-connections";
	private static Integer DEFAULT_HTTP_PORT = Integer.valueOf(80);
	private static Integer DEFAULT_HTTPS_PORT = Integer.valueOf(443);
	private static Integer DEFAULT_MAX_CONNECTIONS = Integer.valueOf(100);
	private static String DEFAULT_SSL_KEYSTORE = "keystore";
	private static String DEFAULT_SSL_KEYSTORE_PASSWORD = "password";

	@I18NMessage("Encountered errors shutting down Jetty")
	public static final String ENCOUNTERED_ERRORS_SHUTTING_DOWN_JETTY = "Errors.Main.encountered-errors-shutting-down-jetty";

	@I18NMessage("Encountered errors restarting Jetty")
	public static final String ENCOUNTERED_ERRORS_RESTARTING_JETTY = "Errors.Main.encountered-errors-restarting-jetty";

	@I18NMessage("Could not read native filesystems")
	public static final String COULD_NOT_READ_NATIVE_FILESYSTEMS = "Errors.Main.could-not-read-native-filesystems";

	/**
	 * On Linux the roots come from LinuxVolumeUtil as path strings turned into Files; elsewhere
	 * they come from File.listRoots. Order follows whatever the source returns.
	 */
	public static List<File> getRootFilesystems() {
		List roots = new ArrayList();
		if (NativeUtil.isLinux()) {
			String[] rootNames = LinuxVolumeUtil.listRoots();
			for (String rootName : rootNames) {
				File file = new File(rootName);
				roots.add(file);
			}
		} else {
			File[] windowsRoots = File.listRoots();
			for (File windowsRoot : windowsRoots) {
				roots.add(windowsRoot);
			}
		}
		return roots;
	}

	/**
	 * Same two sources as getRootFilesystems, but returned as strings; non-Linux roots are
	 * converted with getAbsolutePath.
	 */
	public static List<String> getRootFilesystemPaths() {
		List roots = new ArrayList();
		if (NativeUtil.isLinux()) {
			String[] rootNames = LinuxVolumeUtil.listRoots();
			for (String rootName : rootNames) {
				roots.add(rootName);
			}
		} else {
			File[] windowsRoots = File.listRoots();
			for (File file : windowsRoots) {
				roots.add(file.getAbsolutePath());
			}
		}
		return roots;
	}

	/**
	 * Returns the longest root that prefixes path, ignoring case, or null when none does. With
	 * roots "/" and "/home", the path "/home/a/b" matches both and "/home" wins by length. A null
	 * path throws NullPointerException once any root exists.
	 */
	public static String getRootPath(String path) {
		List<String> rootPaths = getRootFilesystemPaths();
		String rootFS = null;
		for (String curRootFS : rootPaths) {
			if (path.toLowerCase().startsWith(curRootFS.toLowerCase())) {
				if ((rootFS == null) || (curRootFS.length() > rootFS.length())) {
					rootFS = curRootFS;
				}
			}
		}
		return rootFS;
	}

	public static Set<String> getStorageDiskPaths() {
		// A HashSet, so a disk safe path equal to the working directory, or two pointers with the
		// same path, appear once.
		Set storageDisks = new HashSet();
		// The working directory is always included as an absolute path, even when no disk safe
		// pointer exists.
		storageDisks.add(new File(".").getAbsolutePath());
		// Loads every stored DiskSafePointer on each call; nothing is cached here.
		Collection diskSafePointers = EntityManagerFacade.findAll(DiskSafePointer.class);
		for (Iterator iterator = diskSafePointers.iterator(); iterator.hasNext();) {
			DiskSafePointer diskSafePointer = (DiskSafePointer) iterator.next();
			String diskSafeLocation = diskSafePointer.getFullDiskSafePath();
			storageDisks.add(diskSafeLocation);
		}
		return storageDisks;
	}

	public static NativeDisk getStorageDisk(String path) throws NativeException, VolumeNotFoundException {
		return NativeDisk.getVolume(path);
	}

	public static Set<NativeDisk> getStorageDisks() {
		// The TreeSet uses NativeDisk's natural ordering, so volumes come back sorted and any two
		// that compare equal are kept once.
		Set nativeDisks = new TreeSet();
		Set<String> storagePaths = getStorageDiskPaths();
		for (String path : storagePaths) {
			// The first path whose volume cannot be resolved aborts the whole call; both checked
			// exceptions are rethrown wrapped in RuntimeException.
			try {
				nativeDisks.add(NativeDisk.getVolume(path));
			} catch (NativeException e) {
				throw new RuntimeException(e);
			} catch (VolumeNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return nativeDisks;
	}

	public static String getServerPropertiesFilePath() {
		return GlobalUtil.configDir + "/" + "server.properties";
	}

	/**
	 * A missing server.properties file yields defaults rather than an error, because the
	 * ServerProperties loader treats it as empty.
	 */
	public static ServerProperties getServerProperties() throws IOException {
		return new ServerProperties(getServerPropertiesFilePath());
	}

	/**
	 * Replaces the whole file with the values in props.
	 */
	public static void setServerProperties(ServerProperties props) throws IOException {
		props.saveToFile(getServerPropertiesFilePath());
	}

	public static String getJettyConfigFilePath() {
		return GlobalUtil.configDir + "/" + "jetty.properties";
	}

	/**
	 * A missing jetty.properties file is not an error, and every value then falls back to its
	 * default. HTTP defaults to enabled, SSL to disabled (it needs a keystore, by default "keystore"
	 * in the configuration directory, opened with the password "password" unless
	 * ssl-keystore-password gives another). A non-numeric port or connection count throws
	 * NumberFormatException.
	 */
	public static JettyProperties getJettyProperties() throws IOException {
		JettyProperties properties = new JettyProperties();

		String path = getJettyConfigFilePath();
		File file = new File(path);
		Properties props = new Properties();
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			try {
				props.load(fis);
			} finally {
				fis.close();
			}
		}
		// Boolean.parseBoolean turns any value other than "true" (case ignored) into false, so a
		// misspelled http-enabled value disables HTTP.
		properties.setHttpEnabled(Boolean.parseBoolean(props.getProperty(HTTP_ENABLED_PROPERTY, "true")));
		properties.setHttpPort(Integer.valueOf(Integer.parseInt(props.getProperty(HTTP_PORT_PROPERTY, DEFAULT_HTTP_PORT.toString()))));
		properties.setHttpMaxConnections(Integer.valueOf(Integer.parseInt(props.getProperty(HTTP_MAX_CONN_PROPERTY, DEFAULT_MAX_CONNECTIONS.toString()))));

		properties.setSslEnabled(Boolean.parseBoolean(props.getProperty(SSL_ENABLED_PROPERTY, "false")));
		properties.setSslKeystorePath(props.getProperty(KEYSTORE_PATH_PROPERTY, GlobalUtil.configDir + "/" + DEFAULT_SSL_KEYSTORE));
		properties.setSslKeystorePassword(props.getProperty("ssl-keystore-password", DEFAULT_SSL_KEYSTORE_PASSWORD));
		properties.setSslPort(Integer.valueOf(Integer.parseInt(props.getProperty(SSL_PORT_PROPERTY, DEFAULT_HTTPS_PORT.toString()))));
		properties.setSslMaxConnections(Integer.valueOf(Integer.parseInt(props.getProperty(SSL_MAX_CONN_PROPERTY, DEFAULT_MAX_CONNECTIONS.toString()))));

		return properties;
	}

	/**
	 * Writes all eight keys, replacing jetty.properties in full, so any other key in the file is
	 * dropped. Every getter used here must return non-null, or a NullPointerException is thrown
	 * before the file is opened.
	 */
	public static void changeJettyProperties(JettyProperties properties, boolean restart) throws IOException {
		Properties props = new Properties();
		props.setProperty(HTTP_ENABLED_PROPERTY, new Boolean(properties.isHttpEnabled()).toString());
		props.setProperty(HTTP_PORT_PROPERTY, properties.getHttpPort().toString());
		props.setProperty(HTTP_MAX_CONN_PROPERTY, properties.getHttpMaxConnections().toString());

		props.setProperty(SSL_ENABLED_PROPERTY, new Boolean(properties.isSslEnabled()).toString());
		props.setProperty(SSL_PORT_PROPERTY, properties.getSslPort().toString());
		props.setProperty(SSL_MAX_CONN_PROPERTY, properties.getSslMaxConnections().toString());
		props.setProperty(KEYSTORE_PATH_PROPERTY, properties.getSslKeystorePath());
		props.setProperty("ssl-keystore-password", properties.getSslKeystorePassword());

		String path = getJettyConfigFilePath();
		File file = new File(path);
		// Opening the stream truncates the file, which happens only after all values were gathered
		// above.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			props.store(fos, "");
		} finally {
			fos.close();
		}

		// The file is written before the restart and is kept even if the restart fails. A failed
		// shutdown is logged and skips the start; a failed start is only logged. Neither failure
		// reaches the caller.
		if (restart) {
			try {
				JettyWrapper.getInstance().shutdown();
			} catch (ShutdownException e) {
				logger.error(e, ENCOUNTERED_ERRORS_SHUTTING_DOWN_JETTY);
				return;
			}
			try {
				JettyWrapper.getInstance().start();
			} catch (StartupException e) {
				logger.error(e, ENCOUNTERED_ERRORS_RESTARTING_JETTY);
				return;
			}
		}
	}

	/**
	 * A relative path is resolved against the server's working directory.
	 */
	public static boolean pathExistsOnServer(String path) {
		File file = new File(path);
		return file.exists();
	}
}
