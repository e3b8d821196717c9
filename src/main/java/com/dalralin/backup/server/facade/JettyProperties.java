/*
 * Mutable serializable bean of HTTP and SSL connector settings. The two enabled flags are
 * primitive and start false, while the ports, connection limits and keystore fields stay null
 * until set.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

/**
 * The web server's settings as read from and written to jetty.properties by ServerFacade.
 */
public class JettyProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Because this flag is primitive, a fresh instance has both connectors disabled.
	 */
	private boolean httpEnabled;
	/**
	 * Integer, so an unset port is null, and unboxing it into an int throws NullPointerException.
	 */
	private Integer httpPort;
	private Integer httpMaxConnections;
	private boolean sslEnabled;
	private Integer sslPort;
	private Integer sslMaxConnections;
	private String sslKeystorePath;
	/**
	 * Held as a String and, not being transient, written out whenever the object is serialized.
	 */
	private String sslKeystorePassword;

	public boolean isHttpEnabled() {
		return httpEnabled;
	}

	public void setHttpEnabled(boolean httpEnabled) {
		this.httpEnabled = httpEnabled;
	}

	public Integer getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(Integer httpPort) {
		this.httpPort = httpPort;
	}

	public Integer getHttpMaxConnections() {
		return httpMaxConnections;
	}

	public void setHttpMaxConnections(Integer httpMaxConnections) {
		this.httpMaxConnections = httpMaxConnections;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public Integer getSslPort() {
		return sslPort;
	}

	public void setSslPort(Integer sslPort) {
		this.sslPort = sslPort;
	}

	public Integer getSslMaxConnections() {
		return sslMaxConnections;
	}

	public void setSslMaxConnections(Integer sslMaxConnections) {
		this.sslMaxConnections = sslMaxConnections;
	}

	public String getSslKeystorePath() {
		return sslKeystorePath;
	}

	public void setSslKeystorePath(String sslKeystorePath) {
		this.sslKeystorePath = sslKeystorePath;
	}

	public String getSslKeystorePassword() {
		return sslKeystorePassword;
	}

	public void setSslKeystorePassword(String sslKeystorePassword) {
		this.sslKeystorePassword = sslKeystorePassword;
	}
}
