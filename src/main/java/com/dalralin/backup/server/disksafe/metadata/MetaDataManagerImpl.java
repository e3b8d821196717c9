/*
 * Builds and caches one JPA entity manager factory per disk safe path, each backed by an embedded
 * Derby database at that path. If no database exists on disk yet, one is first created and set up
 * with built-in user authentication. Hibernate is then configured with the shared properties, the
 * connection URL, the metadata credentials and the four entity classes. Destroying a factory
 * closes it, removes it from the cache and shuts the database down by connecting with
 * shutdown=true; closeAllFactories does this for every cached path.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.hibernate.ejb.Ejb3Configuration;

public class MetaDataManagerImpl {
  private final static Logger logger = LoggerFactory.getLogger(MetaDataManagerImpl.class);

  @I18NMessage("Closing Disk Safe Meta Data: {0}")
  public final static String CLOSING_DISK_SAFE_META_DATA = "Messages.Metadata.closing-meta-data";

  @I18NMessage("Could not initialize metadata database")
  public final static String COULD_NOT_INITIALIZE_METADATA_DB = "Errors.Metadata.could-not-initialize-metadata-database";

  /**
   * Factories keyed by disk safe path. getEntityManagerFactory fills it and
   * destroyEntityManagerFactory empties it.
   */
  protected static Map<File, EntityManagerFactory> emFactories = new HashMap<File, EntityManagerFactory>();

  private static String CONNECTION_USERNAME_KEY = "hibernate.connection.username";
  private static String CONNECTION_PASSWORD_KEY = "hibernate.connection.password";

  private static final String REQUIRED_AUTH_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')";
  private static final String PROPERTIES_ONLY_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.propertiesOnly', 'true')";
  private static final String BUILT_IN_PROV_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')";
  private static final String USER_PASS_FORMAT = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.%s', '%s')";

  /**
   * The entity classes that every factory maps.
   */
  private static Class<?>[] entityClasses = new Class<?>[]{RecoveryPointMembership.class, RecoveryPoint.class,
      Device.class, DiskSafeMetaData.class};
  private static Map<String, Object> hibernateProperties = new HashMap<String, Object>();
  static {
    hibernateProperties.put("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
    hibernateProperties.put("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
    hibernateProperties.put("hibernate.current_session_context_class", "thread");
    // "update" makes Hibernate add missing tables and columns to match the entities when a factory
    // is built.
    hibernateProperties.put("hibernate.hbm2ddl.auto", "update");
    hibernateProperties.put("hibernate.cache.provider_class", "org.hibernate.cache.HashtableCacheProvider");
    // c3p0 pool settings: 1 to 5 connections, an idle timeout of 1800 seconds, and up to 20 cached
    // statements.
    hibernateProperties.put("hibernate.c3p0.min_size", 1);
    hibernateProperties.put("hibernate.c3p0.max_size", 5);
    hibernateProperties.put("hibernate.c3p0.timeout", 1800);
    hibernateProperties.put("hibernate.c3p0.max_statements", 20);
  }

  /**
   * Builds the factory on the first request for a path and returns the cached one after that. If
   * the build throws, nothing is cached, so the next call tries again.
   */
  public static EntityManagerFactory getEntityManagerFactory(File diskSafePath) throws MetaDataException {
    if (!emFactories.containsKey(diskSafePath)) {
      emFactories.put(diskSafePath, createEntityManagerFactory(diskSafePath));
    }
    return emFactories.get(diskSafePath);
  }

  public static void destroyEntityManagerFactory(File diskSafePath) {
    if (emFactories.containsKey(diskSafePath)) {
      // The factory is closed and removed before the database shuts down, so a later get for this
      // path builds a fresh factory.
      emFactories.get(diskSafePath).close();
      emFactories.remove(diskSafePath);
    }
    try {
      // Shut down the embedded Derby database so that its files are closed
      String connStr = "jdbc:derby:" + diskSafePath + ";shutdown=true" + ";user=" + "r1derbyuser"
          + ";password=" + "DERBY_PASSWORD_PLACEHOLDER";
      // The shutdown URL carries the same credentials, because initDB turned on required
      // authentication for this database.
      DriverManager.getConnection(connStr);
    } catch (SQLException e) {
      // A sql exception is expected here. It looks like:
      // Database 'disk.safe.path' shutdown.
      logger.info(CLOSING_DISK_SAFE_META_DATA, e.getMessage());
    }
  }

  public static void closeAllFactories() {
    // Iterates over a copy of the keys, because destroyEntityManagerFactory removes entries from
    // the map during the loop.
    for (File diskSafePath : new ArrayList<File>(emFactories.keySet())) {
      destroyEntityManagerFactory(diskSafePath);
    }
  }

  protected static EntityManagerFactory createEntityManagerFactory(File diskSafePath) throws MetaDataException {
    String dbUrl = "jdbc:derby:" + diskSafePath;
    // Whether the path exists decides if the database must be created. A new path goes through
    // initDB first, so the Hibernate connection below finds a database where the metadata user is
    // already defined.
    if (!diskSafePath.exists()) {
      initDB(dbUrl);
    }
    Ejb3Configuration config = new Ejb3Configuration();
    for (String key : hibernateProperties.keySet()) {
      // Each value is converted with toString, so integer settings such as 5 are passed as "5".
      config.setProperty(key, hibernateProperties.get(key).toString());
    }
    config.setProperty("hibernate.connection.url", dbUrl);
    config.setProperty(CONNECTION_USERNAME_KEY, "r1derbyuser");
    config.setProperty(CONNECTION_PASSWORD_KEY, "DERBY_PASSWORD_PLACEHOLDER");
    for (Class<?> annotatedClass : entityClasses)
      config.addAnnotatedClass(annotatedClass);
    config.buildMappings();
    return config.buildEntityManagerFactory();
  }

  /**
   * Builds the creation URL, adding a separator only if one is missing. For example,
   * "jdbc:derby:/safe" becomes "jdbc:derby:/safe;create=true;user=<user>;".
   */
  protected static void initDB(String dbUrl) throws MetaDataException {
    StringBuilder connectionUrl = new StringBuilder(dbUrl);
    if (!dbUrl.endsWith(";")) connectionUrl.append(";");
    connectionUrl.append("create=true").append(";");
    connectionUrl.append("user=").append("r1derbyuser")
        .append(";");

    try {
      // Create the database, then enable built-in authentication with the metadata user
      Connection conn = DriverManager.getConnection(connectionUrl.toString());
      // Order matters: require authentication, select the BUILTIN provider, define the user's
      // password, then set propertiesOnly so Derby reads these settings from the database instead
      // of from system properties.
      conn.prepareStatement(REQUIRED_AUTH_CALL).execute();
      conn.prepareStatement(BUILT_IN_PROV_CALL).execute();
      conn.prepareStatement(String.format(USER_PASS_FORMAT, "r1derbyuser", "DERBY_PASSWORD_PLACEHOLDER")).execute();
      conn.prepareStatement(PROPERTIES_ONLY_CALL).execute();
      conn.commit();
      conn.close();
    } catch (SQLException e) {
      // Any failure while creating the database or setting its properties is reported as the same
      // initialization error, with the SQL exception as its cause.
      throw new MetaDataException(e, COULD_NOT_INITIALIZE_METADATA_DB);
    }
  }

}
