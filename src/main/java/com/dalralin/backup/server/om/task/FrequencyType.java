package com.dalralin.backup.server.om.task;

/**
 * How often a task schedule runs. NOW runs once, straight away; the others run on their crontab
 * entry. Stored by ordinal, so new values go at the end.
 */
public enum FrequencyType {
	/**
	 * The stored ordinals are NOW 0, HOURLY 1, DAILY 2, WEEKLY 3, MONTHLY 4 and CUSTOM 5.
	 * Reordering the values changes what stored rows mean.
	 */
	NOW, HOURLY, DAILY, WEEKLY, MONTHLY, CUSTOM;

	/**
	 * A NOW schedule is never read for a next run time, but its crontab entry must still be a
	 * valid one: this is every minute.
	 */
	public static String getNOWCrontabString() {
		return "* * * * *";
	}
}
