/*
 * Holds one shared wrapper around a Gradle logger, reached through getInstance; the held logger
 * stays null until setLogger is called.
 */
package com.sydalio.gradle.android;

public class Logger{

	private static Logger instance = new Logger();

	private org.gradle.api.logging.Logger logger;

	private Logger(){}

	public void setLogger(org.gradle.api.logging.Logger logger){
		this.logger = logger;
	}

	public org.gradle.api.logging.Logger getLogger(){
		return logger;
	}

	public static Logger getInstance(){
		return instance;
	}

}
