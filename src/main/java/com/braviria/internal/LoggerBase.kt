/*
 * The base of log sinks, with two entry points each tied to a hook: log forwards to logMessage and
 * logException forwards to logError. Both hooks do nothing by default. A subclass may override
 * either the entry point or the hook, and a sink that overrides neither drops everything it
 * receives.
 */
package com.braviria.internal

import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

/**
 * A log sink; log/logMessage and logException/logError are the same call under two names.
 */
internal abstract class LoggerBase {
    /**
     * LogCategory sends lines to the remote sink only while this is true.
     */
    abstract val isEnabled: Boolean

    abstract fun setEnabled(enabled: Boolean)

    open fun log(tag: Tag, level: Level, message: String, timestamp: Long?) {
        logMessage(tag, level, message, timestamp)
    }

    open fun logMessage(tag: Tag, level: Level, message: String, timestamp: Long?) {}

    open fun logException(tag: Tag, message: String, throwable: Throwable?) {
        logError(tag, message, throwable)
    }

    open fun logError(tag: Tag, message: String, e: Throwable?) {}
}
