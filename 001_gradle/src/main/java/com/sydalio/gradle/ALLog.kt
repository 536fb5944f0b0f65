/*
 * Sends debug, info, warn and error messages through one shared SLF4J logger, tagging each with
 * the "ALLog: " prefix.
 */
package com.sydalio.gradle

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ALLog {
    companion object {
        /**
         * This is mutable, so the logger can be swapped, and every call reads it afresh.
         */
        var logger: Logger = LoggerFactory.getLogger("ALLog")
        private const val prefix = "ALLog: "
        fun debug(msg: String) {
            logger.debug(addPrefix(msg))
        }

        fun info(msg: String) {
            logger.info(addPrefix(msg))
        }

        fun warn(msg: String) {
            logger.warn(addPrefix(msg))
        }

        fun error(msg: String) {
            logger.error(addPrefix(msg))
        }

        /**
         * Messages that already start with the prefix are left alone, so none gets it twice.
         */
        private fun addPrefix(msg: String): String {
            return if(!msg.startsWith(prefix)){
                prefix + msg
            } else msg
        }
    }
}
