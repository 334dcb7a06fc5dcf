/*
 * Routes logger output to android.util.Log under a per-tag prefix, mapping each level to its Log
 * method. Errors go through the same path with the stack trace appended to the message.
 */
package com.braviria.internal

import android.util.Log
import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

/**
 * Writes to logcat; enabled either explicitly or when the "braviria" tag is debug-loggable.
 */
internal class LogcatLogger : LoggerBase() {

    private var enabled: Boolean = false

    override val isEnabled: Boolean
        get() = enabled || debugLoggable.value

    /**
     * Checked once on first use, so later changes to the tag's log level are not seen.
     */
    val debugLoggable = lazy(LogEnabledCheck)

    override fun setEnabled(value: Boolean) {
        enabled = value
    }

    override fun logMessage(
        tag: Tag,
        level: Level,
        message: String,
        timestamp: Long?
    ) {
        // Tag becomes e.g. "BraviriaSDK[NETWORK]" for a tag named NETWORK.
        val fullTag = "BraviriaSDK[${tag}]"
        // Levels other than these four are dropped.
        when (level) {
            Level.DEBUG -> Log.d(fullTag, message)
            Level.INFO -> Log.i(fullTag, message)
            Level.WARNING -> Log.w(fullTag, message)
            Level.ERROR -> Log.e(fullTag, message)
            else -> {
            }
        }
    }

    override fun logError(tag: Tag, message: String, e: Throwable?) {
        // The timestamp is dropped, and the message becomes, for example,
        // "failed:stacktrace[...]".
        logMessage(
            tag = tag,
            level = Level.ERROR,
            message = "$message:stacktrace[${Log.getStackTraceString(e)}]",
            timestamp = null
        )
    }
}
