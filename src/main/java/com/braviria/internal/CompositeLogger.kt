/*
 * Sends each log call to a list of loggers, which holds a single logcat logger set up at
 * construction. The composite counts as enabled while any child is enabled.
 */
package com.braviria.internal

import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

internal object CompositeLogger : LoggerBase() {
    private val TAG = CompositeLogger::class.java.simpleName

    private val loggers = ArrayList<LoggerBase>().apply {
        add(LogcatLogger())
    }

    override val isEnabled: Boolean
        get() = loggers.any { it.isEnabled }

    /**
     * Applies to every child and takes no lock, unlike the logging calls.
     */
    override fun setEnabled(enabled: Boolean) {
        loggers.forEach { it.setEnabled(enabled) }
    }

    override fun log(tag: Tag, level: Level, message: String, timestamp: Long?) {
        // Logging holds the list's lock, so concurrent calls reach the children one at a time.
        synchronized(loggers) {
            loggers.forEach {
                if (it.isEnabled) {
                    it.log(tag, level, message, timestamp)
                }
            }
        }
    }

    override fun logException(tag: Tag, message: String, throwable: Throwable?) {
        synchronized(loggers) {
            loggers.forEach { logger ->
                if (logger.isEnabled) {
                    // A null throwable is logged as a plain ERROR-level message with no timestamp.
                    if (throwable == null) {
                        logger.log(tag, Level.ERROR, message, null)
                    } else {
                        logger.logException(tag, message, throwable)
                    }
                }
            }
        }
    }
}
