/*
 * Boots the backup server on its own thread: it parses the command line, configures log4j from a
 * properties file, loads the native library, registers a crypto provider and prepares the private
 * key file, then starts a fixed series of service wrappers and parks the thread. After the
 * wrappers start, it makes sure the default agent (for one license option) and at least one user
 * exist, can create or reset an admin from a one-shot properties file, and gives unassigned task
 * contexts the default agent. A JVM shutdown hook shares the static wrapper list and stops the
 * started wrappers in reverse order.
 */
package com.dalralin;

import com.dalralin.backup.server.ServerControl;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.nat.NativeLibManager;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.Util;
import com.dalralin.util.safe.SafeServiceRegistry;
import com.dalralin.util.safe.LicenseManager;
import com.dalralin.util.safe.ActivationException;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Runs as a Thread, so main returns at once while run drives startup; the static fields hold the
 * wrapper singletons, the message keys and the path and option strings that every startup method
 * reads.
 */
public class Main extends Thread {
	private Options options;
	/**
	 * Passed unchanged to ServerOptions.processOptions together with the option name and value
	 * arrays.
	 */
	private static final String optionKey = decode("");
	private String[] optionNames;
	private String[] optionValues;

	/**
	 * Each wrapper singleton is fetched when the class loads, but none is configured or started
	 * until initEnvironment and startWrappers run.
	 */
	private static final DerbyWrapper derbyWrapper = DerbyWrapper
			.getInstance();
	private static final HibernateWrapper hibernateWrapper = HibernateWrapper
			.getInstance();
	private static final JettyWrapper jettyWrapper = JettyWrapper
			.getInstance();
	private static final TaskSchedulerWrapper taskSchedulerWrapper = TaskSchedulerWrapper
			.getInstance();
	private static final DiskSafeWrapper diskSafeWrapper = DiskSafeWrapper
			.getInstance();
	private static final ServiceWrapper serviceWrapper = ServiceWrapper
			.getInstance();
	private static final StorageCacheWrapper storageCacheWrapper = StorageCacheWrapper
			.getInstance();
	/**
	 * Filled by initEnvironment in start order; the same list object is handed to ShutDownService,
	 * which reverses it in place at shutdown.
	 */
	private static final List<Wrapper> wrappers = new ArrayList<Wrapper>();
	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * Each annotated constant below is used as a message key for the i18n logger or for the
	 * startup exceptions, and the annotation holds its English text with {0} placeholders.
	 */
	@I18NMessage("Creating default agent")
	public static final String creatingDefaultAgentMsg = decode("");
	@I18NMessage("{0} started")
	public static final String wrapperStartedMsg = decode("");
	@I18NMessage("{0} shut down")
	public static final String wrapperShutDownMsg = decode("");
	@I18NMessage("Shutting down server")
	public static final String shuttingDownServerMsg = decode("");
	@I18NMessage("Error shutting down {0}")
	public static final String shutdownErrorMsg = decode("");
	@I18NMessage("Error starting up server")
	public static final String startupErrorMsg = decode("");
	@I18NMessage("Could not initialize private key")
	public static final String privateKeyErrorMsg = decode("");
	@I18NMessage("Main server interrupted")
	public static final String serverInterruptedMsg = decode("");

	@I18NMessage("Could not open properties file")
	public static final String propertiesOpenErrorMsg = decode("");
	@I18NMessage("Generic failure opening or reading properties file")
	public static final String propertiesReadErrorMsg = decode("");
	@I18NMessage("Could not find any users.  Please set a username and password.")
	public static final String noUsersErrorMsg = decode("");
	@I18NMessage("Resetting agent's public key")
	public static final String resettingAgentKeyMsg = decode("");
	@I18NMessage("Could not read log4j properties file")
	public static final String log4jReadErrorMsg = decode("");
	@I18NMessage("Log4j properties file not found")
	public static final String log4jNotFoundMsg = decode("");
	@I18NMessage("Specified path for logs is not a directory")
	public static final String logPathNotDirectoryMsg = decode("");
	@I18NMessage("Could not initialize logging")
	public static final String loggingInitErrorMsg = decode("");
	@I18NMessage("Specified path for logs does not exist")
	public static final String logPathMissingMsg = decode("");
	@I18NMessage("Could not create default agent")
	public static final String defaultAgentCreateErrorMsg = decode("");
	@I18NMessage("Could not create user")
	public static final String userCreateErrorMsg = decode("");
	@I18NMessage("Could not reset admin password")
	public static final String adminResetErrorMsg = decode("");
	@I18NMessage("Starting CDP Server {0}")
	public static final String startingServerMsg = decode("");
	@I18NMessage("CDP Server {0} Started")
	public static final String serverStartedMsg = decode("");
	@I18NMessage("Could not load native library")
	public static final String nativeLibErrorMsg = decode("");
	@I18NMessage("Operating System: {0}")
	public static final String osNameLabel = decode("");
	@I18NMessage("Architecture: {0}")
	public static final String architectureLabel = decode("");
	@I18NMessage("OS Version: {0}")
	public static final String osVersionLabel = decode("");
	@I18NMessage("Max Configured Heap Memory: {0}")
	public static final String maxHeapLabel = decode("");
	@I18NMessage("Processors Detected: {0}")
	public static final String processorsLabel = decode("");
	@I18NMessage("Total Physical Memory: {0}")
	public static final String totalMemoryLabel = decode("");
	@I18NMessage("Free Physical Memory: {0}")
	public static final String freeMemoryLabel = decode("");
	@I18NMessage("Could not set default agent description")
	public static final String agentDescriptionErrorMsg = decode("");
	@I18NMessage("Default agent does not exist")
	public static final String defaultAgentMissingMsg = decode("");
	@I18NMessage("Could not set agent on existing task contexts")
	public static final String taskContextAgentErrorMsg = decode("");

	/**
	 * Property keys read from the admin credentials file in createAdminUser.
	 */
	public static final String usernameKey = decode("");
	public static final String passwordKey = decode("");
	public static final String logFileSuffix = decode("");

	/**
	 * Keys and values that configureLogging writes into the loaded log4j properties before
	 * applying them.
	 */
	public static final String logAppenderKey = decode("");
	public static final String logFileKey = decode("");
	public static final String logLevelKey = decode("");
	public static final String logFormatKey = decode("");
	public static final String logLayoutKey = decode("");
	public static final String logRootKey = decode("");
	public static final String logRootValue = decode("");
	public static final String logLevelPropertyName = decode("");
	public static final String logFormatPropertyName = decode("");

	/**
	 * Set only by the constructor that takes arguments, and read by run.
	 */
	private static String[] launchArgs;

	/**
	 * Each constructor overwrites this, so getInstance and Monitor.monitor see the most recently
	 * constructed Main.
	 */
	private static Main instance = null;

	/**
	 * Defaults to false; most methods copy it into a local at entry, and while it is false each
	 * while (!abort) { ... break; } block runs its body exactly once.
	 */
	public static boolean abortFlag;

	/**
	 * Creates a Main lazily when none exists and abortFlag is false; otherwise it returns whatever
	 * instance holds, which may be null.
	 */
	public static Main getInstance() {
		boolean abort = abortFlag;
		Main main = instance;
		while (!abort) {
			if (main == null) {
				instance = new Main();
			}
			main = instance;
			break;
		}

		return main;
	}

	public Main() {
		instance = this;
	}

	public Main(String[] args) {
		launchArgs = args;
		instance = this;
	}

	public static void main(String[] args) {
		// Startup runs on the new thread, so main returns as soon as it is started.
		new Main(args).start();
	}

	public void noOp() {

	}

	@Override
	public void run() {
		boolean abort = abortFlag;

		// Any parse or option-processing failure exits the JVM with status 1 inside parseArgs, so
		// runServer is reached only with a usable command line.
		parseArgs(launchArgs);
		runServer(launchArgs);

		if (ActivationException.lastErrorCode != 0) {
			abortFlag = !abort;
		}
	}

	/**
	 * Defines one flag option with no short name, whose long name and description come from the
	 * string table; optionNames holds that same long name and optionValues is empty.
	 */
	private void initOptions() {
		Option option;

		optionNames = new String[] { strings[0] };
		optionValues = new String[] {};

		option = new Option("", strings[0], false,
				strings[1]);

		options = new Options();
		options.addOption(option);

	}

	private CommandLine parseArgs(String[] args) {
		CommandLine ret = null;

		initOptions();

		try {
			CommandLineParser parser = new PosixParser();
			try {
				ret = parser.parse(options, args);
			} catch (ParseException e) {
				// Prints the parse message to stderr and rethrows, so the outer catch exits with
				// status 1.
				System.err.println(strings[2] + e.getMessage());
				throw e;
			}

			ServerOptions.processOptions(ret, options, optionNames, optionValues, optionKey);
		} catch (Exception e) {

			System.exit(1);
		}

		return ret;
	}

	/**
	 * The startup steps run strictly in order, and the first StartupException skips every later
	 * step and is only logged. Logging is configured first because initEnvironment switches the
	 * logger type and logs right after. Agent and user checks run only after all wrappers have
	 * started. On success the thread sleeps until interrupted or until Monitor.monitor throws;
	 * either way the error is logged and the method returns.
	 */
	public static void runServer(String[] args) {
		boolean abort = abortFlag;

		try {

			try {
				configureLogging();
			} catch (LocalizedException e) {
				throw new StartupException(e, loggingInitErrorMsg);
			}

			initEnvironment();

			logSystemInfo();

			startWrappers();

			ensureDefaultAgent();

			initTaskAgents();

			logger.info(serverStartedMsg, strings[3]);

			try {
				Monitor.monitor(instance);
				// Keep the main thread alive
				while (true) {
					Thread.sleep(Long.MAX_VALUE);
				}
			} catch (InterruptedException e) {
				logger.error(serverInterruptedMsg, e);
			} catch (Exception e) {
				logger.error(serverInterruptedMsg, e);
			}

		} catch (StartupException e) {
			logger.error(e, startupErrorMsg);

		}

		if (abort) {
			ActivationException.lastErrorCode++;
		}

	}

	private static void startWrappers() throws StartupException {
		boolean abort = abortFlag;

		// The hook is registered before any wrapper starts, so wrappers started before a later
		// start failure are still shut down when the JVM exits.
		ShutDownService shutDownService = new ShutDownService();
		shutDownService.setWrappers(wrappers);
		Runtime.getRuntime().addShutdownHook(
				new Thread(shutDownService));

		for (Wrapper wrapper : wrappers) {

			// A StartupException from start leaves the loop, so later wrappers never start.
			wrapper.start();
			logger.info(wrapperStartedMsg, wrapper.getName());

			if (abort) {
				break;
			}
		}
	}

	/**
	 * Prepares process-wide services (message bundle, log4j, native library, BouncyCastle
	 * provider, private key file in GlobalUtil.configDir) and wraps any failure from the native
	 * load or key setup in a StartupException. It then sets the data and config paths on the
	 * wrappers and appends seven wrappers to the shared list; each call appends all seven again.
	 */
	private static void initEnvironment() throws StartupException {
		boolean abort = abortFlag;
		String derbyDataPath = null;
		String jettyConfigFilePath = null;

		// Messages
		Msg.setBundleBaseNameDefault(GlobalConstants.bundleBaseName);

		// Logging
		Logger.setDumpLogKeys(false);
		Logger.setDumpStackTraces(Boolean.TRUE);
		LoggerFactory.resetLoggerType(LoggerFactory.LoggerType.LOG4J);
		logger.info(startingServerMsg, strings[3]);

		SafeServiceRegistry.register(new GeneralServiceImpl());

		// Native JNI Lib
		try {
			NativeLibManager.load();
		} catch (Exception e) {
			throw new StartupException(e, nativeLibErrorMsg);
		}

		Security.addProvider(new BouncyCastleProvider());

		try {
			ServerControl.initializePrivateKeyFile(new File(
					GlobalUtil.configDir));
		} catch (ActivationException e) {
			throw new StartupException(e, privateKeyErrorMsg);
		} catch (SecurityException e) {
			throw new StartupException(e, privateKeyErrorMsg);
		} catch (Exception e) {
			throw new StartupException(e, privateKeyErrorMsg);
		}

		// The Derby data path comes from a system property named in the table, and a fixed table
		// entry is used when that property is unset.
		derbyDataPath = System.getProperty(strings[21]);
		jettyConfigFilePath = derbyDataPath;

		while (!abort) {
			if (derbyDataPath == null) {
				derbyDataPath = strings[24];
			}
			derbyWrapper.setDataPath(derbyDataPath);

			// When the config system property is set, the Jetty config path is that value plus a
			// suffix; otherwise it is a fixed default path.
			jettyConfigFilePath = System.getProperty(strings[17]);
			if (jettyConfigFilePath == null) {
				jettyConfigFilePath = strings[22];
			} else {
				jettyConfigFilePath += "" + strings[20];
			}
			break;
		}

		jettyWrapper.setConfigFilePath(jettyConfigFilePath);
		serviceWrapper.setConfigDir(GlobalUtil.configDir);

		hibernateWrapper
				.setConfigFilePath(strings[23]);

		// This order is the start order; ShutDownService stops them in reverse, so the disk-safe
		// wrapper goes down first and Derby last.
		wrappers.add(derbyWrapper);
		wrappers.add(hibernateWrapper);
		wrappers.add(serviceWrapper);
		wrappers.add(storageCacheWrapper);
		wrappers.add(taskSchedulerWrapper);
		wrappers.add(jettyWrapper);
		wrappers.add(diskSafeWrapper);
	}

	/**
	 * Loads the log4j properties file found under the config system property (or a default),
	 * forces a rolling file appender, pattern layout and root logger, and points the log file into
	 * a log directory that must already exist. Level and format come from their own system
	 * properties, with table defaults. A missing file and a read failure raise LocalizedException
	 * with different keys, and runServer turns either into a StartupException.
	 */
	private static void configureLogging() throws LocalizedException {
		boolean abort = abortFlag;
		String configFilePath = System.getProperty(strings[17]);
		String logDir;
		File dir;

		String str1;
		Properties props = new Properties();
		boolean bool;

		while (!abort) {
			if (configFilePath == null) {
				configFilePath = strings[19];
			}
			// The properties file name is always appended, whether the directory came from the
			// system property or from the default.
			configFilePath += "" + strings[14];
			break;
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(configFilePath);
			props.load(in);
		} catch (FileNotFoundException e) {
			throw new LocalizedException(e, log4jNotFoundMsg);
		} catch (IOException e) {
			throw new LocalizedException(e, log4jReadErrorMsg);
		} finally {
			Util.closeStream(in);
		}

		props.setProperty(logAppenderKey, RollingFileAppender.class.getName());
		props.setProperty(logLayoutKey, PatternLayout.class.getName());
		props.setProperty(logRootKey, logRootValue);

		str1 = props.getProperty(strings[12]);
		// Appends logFileSuffix to the value already loaded under that key, so the file's own
		// setting is extended rather than replaced.
		props.setProperty(strings[12], str1 + "" + logFileSuffix);

		logDir = System.getProperty(strings[18]);

		while (!abort) {
			if (logDir == null) {
				logDir = strings[15];
			}
			break;
		}

		dir = new File(logDir);

		bool = dir.exists();
		while (!abort) {
			if (!bool) {
				throw new LocalizedException(logPathMissingMsg);
			}
			bool = dir.exists();
			break;
		}
		// With abortFlag false, this block is reached only when the directory exists; isDirectory
		// then decides, so a plain file at that path raises the not-directory error.
		checkDir: {
			if (!abort) {
				if (!bool) {
					break checkDir;
				}
				bool = dir.isDirectory();
			}
			if (!bool) {
				throw new LocalizedException(logPathNotDirectoryMsg);
			}
		}

		// The log file path is the directory joined with a fixed file name from the table; no
		// separator is added here.
		str1 = logDir + "" + strings[13];

		props.setProperty(logFileKey, str1);

		logDir = System.getProperty(logLevelPropertyName);

		while (!abort) {
			if (logDir == null) {
				logDir = strings[11];
			}
			props.setProperty(logLevelKey, logDir);

			logDir = System.getProperty(logFormatPropertyName);
			if (logDir == null) {
				logDir = strings[16];
			}
			props.setProperty(logFormatKey, logDir);
			break;
		}

		// Applies the merged properties to log4j, so system-property overrides beat the values in
		// the file.
		PropertyConfigurator.configure(props);
	}

	private static void ensureDefaultAgent() throws StartupException {
		boolean abort = abortFlag;
		Agent defaultAgent = null;

		// Only under this license option is a default agent looked up or created; otherwise agent
		// setup is skipped but the user checks still run.
		if (LicenseManager.getExistingInstance().isOptionOne()) {
			defaultAgent = EntityManagerFacade.getDefaultAgent();

			while (!abort) {
				if (defaultAgent == null) {
					logger.info(creatingDefaultAgentMsg);
					defaultAgent = new Agent(
							strings[7],
							GlobalConstants.defaultAgentPort);
					defaultAgent.setDescription(strings[9]);
					// The OS type comes from matching a system property against a pattern from the
					// table: a match gives WINDOWS and anything else gives LINUX.
					defaultAgent
							.setAgentOSType(System.getProperty(
									strings[6])
											.matches(
													strings[8]) ? Agent.AgentOSType.WINDOWS
															: Agent.AgentOSType.LINUX);

					try {
						EntityManagerFacade.persist(defaultAgent);
					} catch (PersistenceException e) {
						throw new StartupException(e, defaultAgentCreateErrorMsg);
					}
				}
				break;
			}

			while (!abort) {
				// An agent that was already stored without a description gets the default one and
				// is merged back.
				if (defaultAgent.getDescription() == null) {
					defaultAgent.setDescription(strings[9]);

					try {
						EntityManagerFacade.merge(defaultAgent);
					} catch (PersistenceException e) {
						throw new StartupException(e,
								agentDescriptionErrorMsg);
					}
				}
				break;
			}
		}

		createAdminUser();

		// Startup fails when no users exist after createAdminUser, so a fresh database without a
		// credentials file stops here.
		if (EntityManagerFacade.findAll(User.class).size() == 0) {
			throw new StartupException(noUsersErrorMsg);
		}
	}

	/**
	 * Reads an optional credentials file and creates or updates that user as an enabled admin with
	 * a hashed password. Any missing file, username or password makes it return with no change.
	 * The file is deleted only after a successful merge, so a failed merge leaves it in place and
	 * the next start tries again.
	 */
	private static void createAdminUser() throws StartupException {
		boolean abort = abortFlag;
		Properties props = new Properties();
		String configFilePath = System.getProperty(strings[17]);
		File propFile = null;
		String username = null, password = null;
		String required;
		User user;
		List<Authority> authorities = null;

		while (!abort) {
			if (configFilePath == null) {
				// With no config system property, a default path is used; otherwise a fixed file
				// name is appended to the property value.
				configFilePath = strings[26];
			} else {
				configFilePath = configFilePath
						+ ""
						+ strings[25];
			}
			break;
		}

		propFile = new File(configFilePath);

		if (!propFile.exists()) {
			return;
		}

		try {
			FileInputStream inStrm = new FileInputStream(propFile);

			try {
				props.load(inStrm);
			} finally {
				inStrm.close();
			}
		} catch (FileNotFoundException e) {
			// No file, so no user name and password to set
			return;
		} catch (IOException e) {
			throw new StartupException(e, propertiesOpenErrorMsg);
		} catch (Exception e) {
			throw new StartupException(e, propertiesReadErrorMsg);
		}

		username = props.getProperty(usernameKey);
		password = props.getProperty(passwordKey);

		// Both keys must be present: a missing username returns at once, and a missing password
		// returns at the next check.
		required = username;
		while (!abort) {
			if (username == null) {
				return;
			}
			required = password;
			break;
		}

		if (required == null) {
			return;
		}

		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put(strings[27], username);

		// Looks up an existing user by a single field equal to the username, so an existing
		// account gets its password reset instead of a duplicate being created.
		user = EntityManagerFacade
				.getSingleResultForQueryParameter(User.class,
						new QueryParameter<Object>(
								strings[27],
								strings[27], username,
								QueryComparisonOperator.EQUAL));

		while (!abort) {
			if (user == null) {
				user = new User();
			}

			user.setUsername(username);
			user.setPassword(UserFacade.hashPassword(password));
			break;
		}

		user.setEnabled(true);

		authorities = new ArrayList<Authority>();

		authorities.add(new Authority(user,
				Authority.AllowedAuthority.ADMIN.getRoleName()));

		// Replaces the granted authorities with one list that holds only ADMIN; for example, an
		// existing user with two other roles is left with ADMIN alone.
		user.setGrantedAuthorities(authorities);

		try {
			EntityManagerFacade.merge(user);
		} catch (PersistenceException e) {
			throw new StartupException(e, adminResetErrorMsg);
		}

		// The delete result is not checked, so a file that cannot be deleted is applied again on
		// every start.
		propFile.delete();
	}

	/**
	 * Runs from the JVM shutdown hook registered in startWrappers and holds a reference to the
	 * shared wrapper list, not a copy.
	 */
	private static class ShutDownService implements Runnable {

		List<Wrapper> wrappers;

		public ShutDownService() {
		}

		public void setWrappers(List<Wrapper> wrappers) {
			this.wrappers = wrappers;
		}

		@Override
		public void run() {
			logger.info(shuttingDownServerMsg);

			// Reversing in place gives last-started-first order; for example, if only Derby,
			// Hibernate and the service wrapper started, the service wrapper shuts down first and
			// Derby last.
			Collections.reverse(wrappers);
			for (Wrapper wrapper : wrappers) {

				if (wrapper.isStarted()) {

					try {
						wrapper.shutdown();
						logger.info(wrapperShutDownMsg, wrapper.getName());
					} catch (ShutdownException e) {
						// A failed shutdown is logged and the loop moves on, so one failing
						// wrapper does not stop the others from shutting down.
						logger.error(e, shutdownErrorMsg, wrapper.getName());
					}
				}

			}
		}

	}

	private static void logSystemInfo() {
		logger.info(osNameLabel, System.getProperty(strings[6]));
		logger.info(architectureLabel, System.getProperty(strings[4]));
		logger.info(osVersionLabel, System.getProperty(strings[5]));

		Runtime r = Runtime.getRuntime();
		logger.info(processorsLabel, Integer
				.toString(r.availableProcessors()));
		logger.info(maxHeapLabel,
				NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(r.maxMemory())));

		// The cast works only on JVMs whose bean implements the com.sun.management interface;
		// otherwise a ClassCastException is thrown.
		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		logger.info(
				totalMemoryLabel,
				NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(bean
						.getTotalPhysicalMemorySize())));
		logger.info(
				freeMemoryLabel,
				NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(bean
						.getFreePhysicalMemorySize())));
	}

	private static void initTaskAgents() throws StartupException {
		if (LicenseManager.getExistingInstance().isOptionOne()) {
			assignDefaultAgent();
		}
	}

	/**
	 * Requires the default agent to exist, then loads every task execution context whose type
	 * field is one of three task classes and gives the default agent to those that have none.
	 * Changed contexts are saved together in one mergeAll call; for example, five contexts with
	 * two lacking an agent yield one merge of two entities, and none lacking one means no write.
	 */
	private static void assignDefaultAgent() throws StartupException {
		boolean abort = abortFlag;
		Agent defaultAgent = EntityManagerFacade.getDefaultAgent();

		if (defaultAgent == null) {
			throw new StartupException(defaultAgentMissingMsg);
		}

		List<Serializable> types = new ArrayList<Serializable>();
		types.add(DataProtectionPolicyTask.class);
		types.add(FileRestoreTask.class);
		types.add(MergeRecoveryPointsTask.class);

		// An IN comparison on a table-named field matches contexts of any of the three task
		// classes.
		QueryParameter<List<Serializable>> param = new QueryParameter<List<Serializable>>(
				strings[10], strings[10],
				types, QueryComparisonOperator.IN);
		List<TaskExecutionContext> contexts = EntityManagerFacade
				.findByQueryParameter(TaskExecutionContext.class, param);
		List<TaskExecutionContext> updated = new ArrayList<TaskExecutionContext>();

		for (TaskExecutionContext ctx : contexts) {
			if (abort) {
				return;
			} else {
				TaskExecutionContext currentCtx = ctx;
				while (!abort) {
					if (currentCtx.getAgent() == null) {
						ctx.setAgent(defaultAgent);
						updated.add(ctx);
					}
					break;
				}
			}

			while (abort) {
				ctx.setAgent(defaultAgent);
				updated.add(ctx);
				break;
			}

			if (abort) {
				break;
			}
		}

		while (!abort) {
			if (!updated.isEmpty()) {
				try {
					EntityManagerFacade.mergeAll(updated);
				} catch (PersistenceException e) {
					throw new StartupException(e, taskContextAgentErrorMsg);
				}
			}
			break;
		}
	}

	/**
	 * Built when the class loads, after the static fields above; the startup methods read it by
	 * index, from 0 to 27.
	 */
	private static final String[] strings = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode("") };

	// Decodes an entry of the mangled strings table
	private static String decode(String encoded) {
		// Each char is XORed with one of five fixed values picked by its index mod 5, so applying
		// the method twice returns the input; the result is interned, so equal results share one
		// instance.
		char[] toDecrypt = encoded.toCharArray();

		for (int i = 0x0; i < toDecrypt.length; i++) {
			toDecrypt[i] = (char) (toDecrypt[i]
					^ (i % 5 == 0 ? 0x55 : i % 5 == 1 ? 10 : (i % 5 == 2 ? 0x3A
							: (i % 5 == 3 ? 0x75 : 0x65))));
		}

		return new String(toDecrypt).intern();
	}
}
