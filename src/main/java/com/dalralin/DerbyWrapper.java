/*
 * Boots the embedded Derby engine and prepares the server's database. start points
 * derby.system.home at dataPath, registers the embedded driver and runs initDB. initDB either
 * creates the database with built-in authentication or, when its directory already exists, logs in
 * with the password and makes two DISKSAFEPOINTER columns nullable. Because start reads dataPath,
 * setDataPath only takes effect when called before it, and started becomes true only after initDB
 * returns.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DerbyWrapper implements Wrapper {
    private static final String NAME = "Database Service";
    private static final Logger logger = LoggerFactory.getLogger(DerbyWrapper.class);
    private Boolean started = false;
    static final String driver = "org.apache.derby.jdbc.EmbeddedDriver";
    @I18NMessage("Could not start Database Service")
    public static final String COULD_NOT_START_DERBY = "Errors.Main.could-not-start-derby";
    @I18NMessage("Initializing database")
    public static final String INITIALIZING_DATABASE = "Messages.Main.initializing-database";
    @I18NMessage("Altering database")
    public static final String ALTERING_DATABASE = "Messages.Main.altering-database";
    /**
     * These four Derby system-procedure calls run only when the database is first created, in this
     * order: require authentication, use the built-in user store, define the server's user and
     * password, then stop system-wide properties from overriding database-wide ones.
     */
    private static final String REQUIRED_AUTH_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')";

    private static final String PROPERTIES_ONLY_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.propertiesOnly', 'true')";

    private static final String BUILT_IN_PROV_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')";

    /**
     * Filled by String.format with the user name and then the password, giving the
     * derby.user.<name> property that holds that user's password.
     */
    private static final String USER_PASS_FORMAT = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.%s', '%s')";
    private static final String ALTER_DSP_AGENTIDLEAST = "ALTER TABLE DISKSAFEPOINTER ALTER COLUMN AGENTIDLEAST NULL";
    private static final String ALTER_DSP_AGENTIDMOST = "ALTER TABLE DISKSAFEPOINTER ALTER COLUMN AGENTIDMOST NULL";

    private String dataPath = ".\\data";
    private static DerbyWrapper instance = null;

    private DerbyWrapper() {

    }

    public static DerbyWrapper getInstance() {
        if (instance == null)
            instance = new DerbyWrapper();
        return instance;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    @Override
    public void start() throws StartupException {
        // Derby takes this system property as its home directory, so it must be set before the
        // driver boots the engine; relative database names then resolve under dataPath.
        System.getProperties().put("derby.system.home", dataPath);

        try {
            // Instantiating the embedded driver registers it with DriverManager, which the
            // getConnection calls in initDB need. Any failure in this block, SQL errors from
            // initDB included, becomes a StartupException.
            Class.forName(driver).newInstance();

            initDB();

            setStarted(true);
        } catch (Exception e) {
            throw new StartupException(e, COULD_NOT_START_DERBY);
        }
    }

    @Override
    public void shutdown() throws ShutdownException {
        setStarted(false);
    }

    @Override
    public Boolean isStarted() {
        return started;
    }

    private void setStarted(Boolean started) {
        this.started = started;
    }

    private void initDB() throws Exception {
        Connection conn = null;

        // Builds the database directory path, whose existence chooses between first-time setup and
        // altering. With the default ".\\data", which lacks a trailing "/", the result is
        // ".\\data/" followed by the database name.
        StringBuilder path = new StringBuilder(dataPath);
        if(!dataPath.endsWith("/")) {
        	path.append("/");
        }
        path.append(ServerConstants.DERBY_DB_NAME);
        File f = new File(path.toString());

        StringBuilder url = new StringBuilder(ServerConstants.DERBY_CONN_URL);
        if(!ServerConstants.DERBY_URL_FORMAT.endsWith(";")) {
        	url.append(";");
        }

        url.append("create=true;");
        url.append("user=").append(ServerConstants.DERBY_USER).append(";");

        try {
            if (!f.exists()) {
                // A new database does not yet require authentication, so this connection succeeds
                // with the user name alone; the calls below switch it on.
                conn = DriverManager.getConnection(url.toString());

                logger.info(INITIALIZING_DATABASE);
                conn.prepareStatement(REQUIRED_AUTH_CALL).execute();
                conn.prepareStatement(BUILT_IN_PROV_CALL).execute();
                conn.prepareStatement(String.format(USER_PASS_FORMAT, ServerConstants.DERBY_USER, ServerConstants.DERBY_PASS)).execute();
                conn.prepareStatement(PROPERTIES_ONLY_CALL).execute();
            }
            else {
            	// An existing database was created with authentication on, so this connection must
            	// carry the password.
            	url.append("password=").append(ServerConstants.DERBY_PASS).append(";");
            	conn = DriverManager.getConnection(url.toString());

            	logger.info(ALTERING_DATABASE);
            	// Runs on every start against an existing database whose table has been created,
            	// before the commit below.
            	if (conn.getMetaData().getTables(null, null, "DISKSAFEPOINTER", null).next()) {
            		conn.prepareStatement(ALTER_DSP_AGENTIDMOST).execute();
            		conn.prepareStatement(ALTER_DSP_AGENTIDLEAST).execute();
            	}
            }

            conn.commit();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }
}
