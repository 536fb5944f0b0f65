package com.sydalio.gradle.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging facade that routes every message through one SLF4J logger named "ALLog" and marks each
 * message with a fixed prefix.
 */
public class ALLog {
    static Logger ALLog;
    static final boolean debugging = false;
    static final String prefix = "ALLog: ";

    static{
        ALLog = LoggerFactory.getLogger("ALLog");
    }

    public static void debug(String msg){
        msg = addPrefix(msg);
        ALLog.debug(msg);
    }

    public static void info(String msg) {
        msg = addPrefix(msg);
        ALLog.info(msg);
    }

    public static void warn(String msg) {
        msg = addPrefix(msg);
        ALLog.warn(msg);
    }

    public static void error(String msg) {
        msg = addPrefix(msg);
        ALLog.error(msg);
    }

    private static String addPrefix(String msg) {
        // The prefix is added only once, so a message that already carries it is passed through
        // unchanged; a null message throws here.
        if (!msg.startsWith(prefix)) {
            return prefix + msg;
        }

        return msg;
    }
}
