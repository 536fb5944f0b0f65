/*
 * Static wrapper over one SLF4J logger named "ALLog" that prepends "ALLog: " to each message
 * before logging it at debug, info, warn or error level.
 */
package com.sydalio.gradle.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ALLog {
    static Logger logger;
    static final String prefix = "ALLog: ";

    static{
        logger = LoggerFactory.getLogger("ALLog");
    }

    public static void debug(String msg){
        msg = addPrefix(msg);
        logger.debug(msg);
    }

    public static void info(String msg) {
        msg = addPrefix(msg);
        logger.info(msg);
    }

    public static void warn(String msg) {
        msg = addPrefix(msg);
        logger.warn(msg);
    }

    public static void error(String msg) {
        msg = addPrefix(msg);
        logger.error(msg);
    }

    /**
     * Adds the prefix only when it is missing, so "ALLog: x" stays as is instead of doubling; a
     * null msg throws NullPointerException here.
     */
    private static String addPrefix(String msg) {
        if (!msg.startsWith(prefix)) {
            return prefix + msg;
        }

        return msg;
    }
}
