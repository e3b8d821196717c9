package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.safe.Ru;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

/**
 * The service wrapper starts and stops global services not covered by the
 * other wrappers.
 * 
 * @see Wrapper
 */
public class ServiceWrapper implements Wrapper {
	
	/** singleton instance */
	private static final ServiceWrapper instance = new ServiceWrapper();

	private static final String NAME = "General Service";
	
	private static final Logger logger = LoggerFactory.getLogger( ServiceWrapper.class);

	/**
	 * Not volatile or synchronized; the flag is only reliable when start and shutdown run on the
	 * same thread as the callers.
	 */
	private Boolean started = false;
	private String configDir = "./conf";

	/**
	 * Singleton constructor
	 */
	private ServiceWrapper() { }

	/**
	 * @return singleton instance
	 */
	public static ServiceWrapper getInstance() {
		return instance;
	}

	/** {@inheritDoc} */
	public String getName() {
		return NAME;
	}

	/** {@inheritDoc} */
	public Boolean isStarted() {
		return started;
	}

	/** {@inheritDoc} */
	public void shutdown() throws ShutdownException {
		// Shutdown only clears the flag and undoes nothing that serviceSetup did.
		started = false;
	}

	/** {@inheritDoc} */
	public void start() throws StartupException {
		// The flag is set only once setup has run, so if serviceSetup throws, isStarted stays false.
		serviceSetup();
		started = true;
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	/**
	 * Initializes the service
	 * @throws StartupException 
	 */
	private void serviceSetup() throws StartupException {
		// The three calls run in this fixed order; only the middle one's ServerException is
		// wrapped, so the startup failure stops before Rk runs.
		Ru.Ra();
		try
		{
			Ru.Re();
		}catch (ServerException e)
		{
			throw new StartupException(e);
		}
		Ru.Rk();
		
	}
}
