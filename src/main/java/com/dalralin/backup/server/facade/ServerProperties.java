/*
 * Holds four server settings and moves them to and from a java.util.Properties file under fixed
 * keys, with defaults for any absent key. The file-taking constructors load at once. The no-arg
 * constructor leaves all fields null, so loadFromFile or the setters must run before saveToFile.
 */
package com.dalralin.backup.server.facade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

public class ServerProperties implements Serializable {
	static final long serialVersionUID = 1L;
	protected Integer softQuota;
	protected Integer hardQuota;
	protected Integer taskHistoryLimit;
	protected String serverAllowIP;
	protected static final String SOFT_QUOTA = "soft-quota";
	protected static final String HARD_QUOTA = "hard-quota";
	protected static final String TASK_HISTORY_LIMIT = "task-history-limit";
	protected static final String SERVER_ALLOW_IP = "source.ip";

	protected static final Integer DEFAULT_SOFT_QUOTA = Integer.valueOf(20);
	protected static final Integer DEFAULT_HARD_QUOTA = Integer.valueOf(10);
	protected static final Integer DEFAULT_TASK_HISTORY_LIMIT = Integer.valueOf(100);
	protected static final String DEFAULT_SERVER_ALLOW_IP = "0.0.0.0";

	public ServerProperties() {
	}

	public ServerProperties(String filename) throws IOException {
		this(new File(filename));
	}

	public ServerProperties(File file) throws IOException {
		this();
		loadFromFile(file);
	}

	public void loadFromFile(String filename) throws IOException {
		loadFromFile(new File(filename));
	}

	/**
	 * A missing file is treated as empty, so every field takes its default, and each call
	 * overwrites all four fields. A non-integer quota or limit throws NumberFormatException;
	 * fields assigned before the bad one keep their new values.
	 */
	public void loadFromFile(File inFile) throws IOException {
		Properties props = new Properties();
		if (inFile.exists()) {
			FileInputStream fis = new FileInputStream(inFile);
			try {
				props.load(fis);
			} finally {
				fis.close();
			}
		}
		softQuota = Integer.valueOf(Integer.parseInt(props.getProperty(SOFT_QUOTA, DEFAULT_SOFT_QUOTA.toString())));
		hardQuota = Integer.valueOf(Integer.parseInt(props.getProperty(HARD_QUOTA, DEFAULT_HARD_QUOTA.toString())));
		taskHistoryLimit = Integer.valueOf(Integer.parseInt(props.getProperty(TASK_HISTORY_LIMIT, DEFAULT_TASK_HISTORY_LIMIT.toString())));
		// The source.ip value is kept as text; nothing here checks that it is an address.
		serverAllowIP = props.getProperty(SERVER_ALLOW_IP, DEFAULT_SERVER_ALLOW_IP);
	}

	public void saveToFile(String filename) throws IOException {
		saveToFile(new File(filename));
	}

	/**
	 * Both quotas and the history limit must be non-null, or toString throws NullPointerException
	 * before the file is opened, so the old file survives.
	 */
	public void saveToFile(File outFile) throws IOException {
		Properties props = new Properties();
		props.setProperty(SOFT_QUOTA, softQuota.toString());
		props.setProperty(HARD_QUOTA, hardQuota.toString());
		props.setProperty(TASK_HISTORY_LIMIT, taskHistoryLimit.toString());
		// A null address is left out rather than written, so the next load returns the default
		// 0.0.0.0.
		if (serverAllowIP != null) {
			props.setProperty(SERVER_ALLOW_IP, serverAllowIP);
		}
		FileOutputStream fos = new FileOutputStream(outFile);
		try {
			props.store(fos, "");
		} finally {
			fos.close();
		}
	}

	public Integer getSoftQuota() {
		return softQuota;
	}

	public void setSoftQuota(Integer softQuota) {
		this.softQuota = softQuota;
	}

	public Integer getHardQuota() {
		return hardQuota;
	}

	public void setHardQuota(Integer hardQuota) {
		this.hardQuota = hardQuota;
	}

	public Integer getTaskHistoryLimit() {
		return taskHistoryLimit;
	}

	public void setTaskHistoryLimit(Integer taskHistoryLimit) {
		this.taskHistoryLimit = taskHistoryLimit;
	}

	public String getServerAllowIP() {
		return serverAllowIP;
	}

	public void setServerAllowIP(String serverAllowIP) {
		this.serverAllowIP = serverAllowIP;
	}
}
