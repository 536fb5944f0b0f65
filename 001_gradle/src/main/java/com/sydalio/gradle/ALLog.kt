package com.sydalio.gradle

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Every message passes through one shared logger with a fixed prefix.
 */
class ALLog {
    companion object {
        private const val debugging = false
        var logger: Logger = LoggerFactory.getLogger("ALLog")
        private const val prefix = "ALLog: "
        fun debug(m: String) {
            var msg = m
            msg = addPrefix(msg)
            logger.debug(msg)
        }

        fun info(m: String) {
            var msg = m
            msg = addPrefix(msg)
            logger.info(msg)
        }

        fun warn(m: String) {
            var msg = m
            msg = addPrefix(msg)
            logger.warn(msg)
        }

        fun error(m: String) {
            var msg = m
            msg = addPrefix(msg)
            logger.error(msg)
        }

        /**
         * Adding the prefix only when it is missing keeps an already prefixed message from getting
         * "ALLog: ALLog: ".
         */
        private fun addPrefix(msg: String): String {
            return if(!msg.startsWith(prefix)){
                prefix + msg
            } else msg
        }
    }
}
