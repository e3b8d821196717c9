/*
 * Builds, runs and tears down the embedded Jetty web server. start reads JettyProperties from
 * ServerFacade, adds an HTTP connector, an SSL connector or both, and wires a handler collection
 * and one deployer before starting the server. shutdown stops and destroys that server and then
 * deletes every subdirectory of the webapps folder under jetty.home. server is created by start,
 * so shutdown expects start to have run first.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.JettyProperties;
import com.dalralin.backup.server.facade.ServerFacade;

import java.io.File;

import mazz.i18n.annotation.I18NMessage;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.deployer.ContextDeployer;
import org.mortbay.jetty.deployer.WebAppDeployer;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.RequestLogHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.thread.BoundedThreadPool;

public class JettyWrapper implements Wrapper {
    private static JettyWrapper instance = null;
    private static final String NAME = "Web Server Service";
    /**
     * Handed to the WebAppDeployer for each web application it loads.
     */
    private static final String[] CONFIGURATION_CLASSES = {
            "org.mortbay.jetty.webapp.WebInfConfiguration",
            "org.mortbay.jetty.plus.webapp.EnvConfiguration",
            "org.mortbay.jetty.plus.webapp.Configuration",
            "org.mortbay.jetty.webapp.JettyWebXmlConfiguration",
            "org.mortbay.jetty.webapp.TagLibConfiguration"
    };

    /**
     * Single-DES and export-grade suites that the SSL connector refuses to negotiate.
     */
    private static final String[] EXCLUDED_SSL_CIPHERS = new String[]{
            "SSL_RSA_WITH_DES_CBC_SHA",
            "SSL_DHE_RSA_WITH_DES_CBC_SHA",
            "SSL_DHE_DSS_WITH_DES_CBC_SHA",
            "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
            "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"};
    @I18NMessage("Could not Web Server Service")
    public static final String COULD_NOT_TERMINATE_JETTY = "Errors.Main.could-not-terminate-jetty";
    @I18NMessage("Could not spawn Web Server Service")
    public static final String COULD_NOT_SPAWN_JETTY = "Errors.Main.could-not-spawn-jetty";
    @I18NMessage("At least one web protocol must be enabled in jetty.properties")
    public static final String AT_LEAST_ONE_WEB_PROTOCOL_MUST_BE_ENABLED = "Errors.Main.at-least-one-web-protocol-must-be-enabeld";
    @I18NMessage("Could not remove temporary directory - {0}")
    public static final String COULD_NOT_REMOVE_TEMP_DIRECTORY = "Errors.Main.could-not-remove-temp-directory";
    @I18NMessage("Could not identify webapps directory")
    public static final String COULD_NOT_IDENTIFY_WEBAPPS_DIRECTORY = "Errors.Main.could-not-identify-webapps-directory";
    private String configFilePath = "./jetty.properties";
    private Boolean started = false;
    private Server server = null;
    private static String CONTEXTS_PATH = "/contexts";
    private static String WEBAPPS_PATH = "/webapps";
    /**
     * Upper bound on Jetty worker threads. MAX_IDLE_TIME is in milliseconds, so idle connections
     * close after 30 seconds.
     */
    private final static Integer THREAD_POOL_SIZE = 100;
    private final static Integer MAX_IDLE_TIME = 30000;

    private JettyWrapper() {

    }

    public static JettyWrapper getInstance() {
        if (instance == null) {
            instance = new JettyWrapper();
        }
        return instance;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void shutdown() throws ShutdownException {
        try {
            // Stop comes before destroy, and temporary directories are deleted only after the
            // server has released the applications. Any failure, a missing webapps folder
            // included, is wrapped in one ShutdownException and leaves started true.
            server.stop();
            server.destroy();

            removeTempDirs();

            setStarted(false);
        } catch (Exception e) {
            throw new ShutdownException(e, COULD_NOT_TERMINATE_JETTY);
        }
    }

    protected void removeTempDirs() throws ShutdownException {
        // jetty.home defaults to the working directory, the same base start uses for the
        // deployers.
        String webappsPath = System.getProperty("jetty.home", ".") + WEBAPPS_PATH;
        File webappDir = new File(webappsPath);
        if (webappDir.exists() && webappDir.isDirectory()) {
            // Only subdirectories are removed, such as folders extracted from archives; plain
            // files stay. A webapps folder holding app.war and app/ keeps app.war and loses app/.
            for (String dirName : webappDir.list()) {
                File tmpDir = new File(webappDir, dirName);
                if (tmpDir.isDirectory()) {
                    deleteDir(tmpDir);
                }
            }
        } else {
            throw new ShutdownException(COULD_NOT_IDENTIFY_WEBAPPS_DIRECTORY);
        }
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete only removes empty
     * directories. A path that no longer exists is skipped, and the first entry that cannot be
     * deleted stops the walk with a ShutdownException naming it.
     */
    private static void deleteDir(File dir) throws ShutdownException {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                for (String child : dir.list()) {
                    deleteDir(new File(dir, child));
                }
            }

            if (!dir.delete()) {
                throw new ShutdownException(COULD_NOT_REMOVE_TEMP_DIRECTORY, dir.toString());
            }
        }
    }

    @Override
    public void start() throws StartupException {
        try {
            String home = System.getProperty("jetty.home", ".");

            server = new Server();
            JettyProperties properties = ServerFacade.getJettyProperties();

            // Create a thread pool for Jetty
            BoundedThreadPool threadPool = new BoundedThreadPool();
            // Caps the pool at THREAD_POOL_SIZE workers, shared by all connectors.
            threadPool.setMaxThreads(THREAD_POOL_SIZE);
            server.setThreadPool(threadPool);

            if (properties.isHttpEnabled()) {
                SelectChannelConnector httpConnector = new SelectChannelConnector();
                httpConnector.setPort(properties.getHttpPort());
                httpConnector.setMaxIdleTime(MAX_IDLE_TIME);
                // The maximum-connections setting becomes the accept backlog, the number of
                // pending connections the socket queues before refusing more.
                httpConnector.setAcceptQueueSize(properties.getHttpMaxConnections());

                server.addConnector(httpConnector);
            }

            if (properties.isSslEnabled()) {
                SslSocketConnector sslConnector = new SslSocketConnector();
                sslConnector.setPort(properties.getSslPort());
                sslConnector.setMaxIdleTime(MAX_IDLE_TIME);
                // One keystore serves as both key store and trust store, and its password also
                // unlocks the private key.
                sslConnector.setKeystore(properties.getSslKeystorePath());
                sslConnector.setPassword(properties.getSslKeystorePassword());
                sslConnector.setKeyPassword(properties.getSslKeystorePassword());
                sslConnector.setTruststore(properties.getSslKeystorePath());
                sslConnector.setTrustPassword(properties.getSslKeystorePassword());
                sslConnector.setAcceptQueueSize(properties.getSslMaxConnections());
                sslConnector.setExcludeCipherSuites(EXCLUDED_SSL_CIPHERS);

                server.addConnector(sslConnector);
            }

            // Reached when both protocols are disabled. The StartupException thrown here is caught
            // below and rewrapped with COULD_NOT_SPAWN_JETTY as its outer key.
            if (server.getConnectors() == null || server.getConnectors().length == 0) {
                throw new StartupException(AT_LEAST_ONE_WEB_PROTOCOL_MUST_BE_ENABLED);
            }

            ContextHandlerCollection contextHandlers = new ContextHandlerCollection();

            // DefaultHandler answers requests that no context claims; the deployer below adds each
            // application's context to this same collection.
            contextHandlers.addHandler(new DefaultHandler());
            contextHandlers.addHandler(new RequestLogHandler());

            server.setHandler(contextHandlers);

            // Hot deploy reads context descriptors from the contexts folder and rescans it at an
            // interval of 1. Otherwise the webapps folder is deployed with archives extracted,
            // each application's own classes loaded ahead of the server's, and duplicates refused.
            if (ServerConstants.JETTY_HOT_DEPLOY_ENABLED) {
                String contextDirPath = home + CONTEXTS_PATH;

                ContextDeployer contextDeployer = new ContextDeployer();
                contextDeployer.setConfigurationDir(contextDirPath);
                contextDeployer.setScanInterval(1);
                contextDeployer.setContexts(contextHandlers);

                server.addLifeCycle(contextDeployer);
            } else {
                String webAppPath = home + WEBAPPS_PATH;
                WebAppDeployer webAppDeployer = new WebAppDeployer();
                webAppDeployer.setWebAppDir(webAppPath);
                webAppDeployer.setParentLoaderPriority(false);
                webAppDeployer.setExtract(true);
                webAppDeployer.setAllowDuplicates(false);
                webAppDeployer.setConfigurationClasses(CONFIGURATION_CLASSES);

                webAppDeployer.setContexts(contextHandlers);

                server.addLifeCycle(webAppDeployer);
            }

            // Starting the server also starts the deployer added as a lifecycle, which deploys the
            // applications.
            server.start();

            // This must be last
            setStarted(true);
        } catch (Exception e) {
            throw new StartupException(e, COULD_NOT_SPAWN_JETTY);
        }
    }

    @Override
    public Boolean isStarted() {
        return started;
    }

    private void setStarted(Boolean started) {
        this.started = started;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }
}
