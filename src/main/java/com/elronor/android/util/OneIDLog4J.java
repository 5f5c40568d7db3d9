/*
 * Adds a console appender only when the root logger has none, so repeated calls print nothing
 * twice; the level is set to INFO every time.
 */
package com.elronor.android.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets up log4j so the app's loggers print to the console.
 */
public class OneIDLog4J {
	public static void configure() {
		Logger root = Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		root.setLevel(Level.INFO);
	}
}
