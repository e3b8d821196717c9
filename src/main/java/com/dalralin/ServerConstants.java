package com.dalralin;

public interface ServerConstants {
	// Filesystem default path
	public static final String DERBY_HOME = "./data";
	public static final String DERBY_DB_NAME = "r1backup";
	/**
	 * Relative to the working directory, so the data path is "./data/r1backup".
	 */
	public static final String DERBY_DATA_PATH = DERBY_HOME + "/" + DERBY_DB_NAME;
	/**
	 * The URL names only the database, not the full path, so Derby resolves it against its own
	 * home directory rather than against DERBY_DATA_PATH.
	 */
	public static final String DERBY_CONN_URL = "jdbc:derby:" + DERBY_DB_NAME;
	/**
	 * Format of the Derby URL for a database name. It has no trailing ";": DerbyWrapper adds one
	 * before the connection attributes.
	 */
	public static final String DERBY_URL_FORMAT = "jdbc:derby:%s";
	/**
	 * BUILTIN user registered on a new database; it is also the default schema, so it stays fixed
	 * once a database exists.
	 */
	public static final String DERBY_USER = "backup";
	public static final String DERBY_PASS = "backup";
	
	// Hibernate configuration path (must lie on classpath)
	public static final String HIBERNATE_CONFIG_FILE_PATH = "com/dalralin/backup/server/om/hibernate.cfg.xml";
	
	// Properties
	public static final String ADMIN_RESET_FILE_NAME = "adminreset.properties";	
	public static final String JETTY_CONFIG_FILE_NAME = "jetty.properties";
	public static final String LOG4J_CONFIG_FILE_NAME = "log4j.properties";
	public static final String SERVER_PROPERTIES_FILE_NAME = "server.properties";
	
	// Log File Info
	public static final String DEFAULT_LOG_DIRECTORY = "log";
	public static final String DEFAULT_LOG_FILE_NAME = "server.log";
	/**
	 * Kept as strings so they can be dropped straight into log4j properties, where "5MB" is a size
	 * literal.
	 */
	public static final String DEFAULT_LOG_FILE_MAX_SIZE = "5MB";
	public static final String DEFAULT_LOG_FILE_MAX_INDEX = "50";
	
	// Licensing
	public static final Boolean LICENSING_ENABLED = true;
	public static final String LICENSE_KEY_FILE = "trial.key";
	public static final String LICENSE_KEY_CRYPT_FILE = "license.key";

	// Client/Server Protocol Info
	public static final Integer PROTOCOL_VERSION = 65568;
	
	// Jetty hot-deploy for WAR development
	public static final Boolean JETTY_HOT_DEPLOY_ENABLED = false;
}
