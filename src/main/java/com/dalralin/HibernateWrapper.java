/*
 * Starting this service passes the Hibernate configuration path and the Derby user name and
 * password to EntityManagerFacade, then marks it started; shutdown only clears the flag.
 * setConfigFilePath therefore matters only before start. Any Throwable from the facade is wrapped
 * in a StartupException, leaving started false.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.EntityManagerFacade;

public class HibernateWrapper implements Wrapper{
	private static HibernateWrapper instance = null;
	private static final String NAME = "Object-Relational Mapping Service";
	private Boolean started = false;
	/**
	 * Default configuration resource path, passed unchanged to EntityManagerFacade.
	 */
	private String confFile = "/hibernate.cfg.xml";
	
	private HibernateWrapper() {

    }
	
	private void init() throws StartupException{
		try {
			EntityManagerFacade.setHibernateConfFile(this.confFile);
			EntityManagerFacade.setDBUser(ServerConstants.DERBY_USER);
			EntityManagerFacade.setDBPass(ServerConstants.DERBY_PASS);
		}
		catch(Throwable t) {
			throw new StartupException(t);	
		}
	}
	
	/**
	 * Creates the single instance on the first call.
	 */
	public static HibernateWrapper getInstance() {
		if(instance == null) {
			instance = new HibernateWrapper();	
		}
		return instance;	
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void shutdown() throws ShutdownException {
		setStarted(false);
		
	}

	@Override
	public void start() throws StartupException {
		init();
		
		setStarted(true);
	}

	@Override
	public Boolean isStarted() {
		return this.started;
	}
	
	private void setStarted(Boolean started) {
		this.started = started;	
	}
	
	public void setConfigFilePath(String filePath) {
		this.confFile = filePath;	
	}
	
	public String getConfigFilePath() {
		return this.confFile;	
	}

}
