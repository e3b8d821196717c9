package com.dalralin;

public interface ServerVersion {
	public static final Integer SERVER_VERSION_MAJOR = 3;
	public static final Integer SERVER_VERSION_MINOR = 6;
	public static final Integer SERVER_VERSION_MAINT = 0;
	public static final Integer SERVER_VERSION_BUILD = 9833;
	/**
	 * Joins major, minor and maint with dots, so the values above give "3.6.0"; the long form
	 * below appends " build 9833".
	 */
	public static final String SERVER_VERSION_STR = SERVER_VERSION_MAJOR.toString() + "."+ SERVER_VERSION_MINOR.toString() + "."+ SERVER_VERSION_MAINT.toString();
	public static final String SERVER_LONG_VERSION_STR = SERVER_VERSION_STR + " build " + SERVER_VERSION_BUILD.toString();
	public static final String SERVER_BUILD_DATE = "2010/04/13 19:15:37";
	public static final String SERVER_VENDOR_COPYRIGHT = "Copyright 2006-2010 Example Software and Example Technologies Inc.";
	public static final String SERVER_VENDOR_WEBSITE = "http://www.vendor.example";
	public static final String SERVER_HELP_WEBSITE = "http://wiki.vendor.example/display/CDP3/";	
}
