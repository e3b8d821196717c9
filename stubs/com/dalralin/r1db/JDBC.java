/*
 * Stands in for the R1DB JDBC driver that NativeBlockStores names by class (the driver itself is
 * not served): it hands on to the served sqlite-jdbc driver (org.xerial), which registers itself
 * with DriverManager when the class is loaded and accepts "jdbc:sqlite:" URLs.
 */
package com.dalralin.r1db;

public class JDBC extends org.sqlite.JDBC {
}
