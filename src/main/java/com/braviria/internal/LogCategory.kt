/*
 * Each entry pairs a log channel with its Tag and offers alias methods that differ only in level
 * and in whether a throwable or a timestamp is passed. All of them go into write. write builds the
 * text lazily, unwrapping nested suppliers, and sends it to the composite logger and, when it is
 * set and enabled, to the remote logger.
 */
package com.braviria.internal

import com.braviria.internal.logger.Logger.Level
import com.braviria.internal.logger.Logger.Tag

/**
 * The SDK's log channels. A message is a supplier; a supplier that returns another supplier is
 * unwrapped. Lines go to logcat and to the remote debug buffer.
 */
internal enum class LogCategory(val tag: Tag) {
    ADS(Tag.ADS),
    CORE(Tag.CORE),
    NETWORK(Tag.NETWORK),
    EVENT(Tag.EVENT);

    /**
     * log, debug and trace are the same debug-level call. i, info, logInfo, logEvent and track
     * share the info level. report, error, e, logError and logException share the error level.
     */
    fun log(msg: () -> Any?) = write(Level.DEBUG, null, msg)
    fun log(e: Throwable?, msg: () -> Any?) = write(Level.DEBUG, e, msg)
    fun debug(msg: () -> Any?) = write(Level.DEBUG, null, msg)
    fun trace(msg: () -> Any?) = write(Level.DEBUG, null, msg)
    /**
     * The only call that passes a timestamp on to the sinks.
     */
    fun d(timestamp: Long, msg: () -> Any?) = write(Level.DEBUG, null, msg, timestamp)
    fun i(msg: () -> Any?) = write(Level.INFO, null, msg)
    fun info(msg: () -> Any?) = write(Level.INFO, null, msg)
    fun logInfo(msg: () -> Any?) = write(Level.INFO, null, msg)
    fun logEvent(msg: () -> Any?) = write(Level.INFO, null, msg)
    fun track(msg: () -> Any?) = write(Level.INFO, null, msg)
    fun track(e: Throwable?, msg: () -> Any?) = write(Level.INFO, e, msg)
    fun warn(msg: () -> Any?) = write(Level.WARNING, null, msg)
    fun logWarning(msg: () -> Any?) = write(Level.WARNING, null, msg)
    fun report(msg: () -> Any?) = write(Level.ERROR, null, msg)
    fun report(e: Throwable?, msg: () -> Any?) = write(Level.ERROR, e, msg)
    fun error(msg: () -> Any?) = write(Level.ERROR, null, msg)
    fun error(e: Throwable?, msg: () -> Any?) = write(Level.ERROR, e, msg)
    fun e(e: Throwable?, msg: () -> Any?) = write(Level.ERROR, e, msg)
    fun logError(e: Throwable?, msg: () -> Any?) = write(Level.ERROR, e, msg)
    fun logException(e: Throwable?, msg: () -> Any?) = write(Level.ERROR, e, msg)

    private fun write(level: Level, throwable: Throwable?, msg: () -> Any?, timestamp: Long? = null) {
        // A supplier that throws does not escape here; its failure becomes the logged text.
        val text = try {
            var value = msg()
            // Example: a lambda that returns AdErrorTag yields a function, so AdErrorTag is
            // invoked in turn to give the string. A null result becomes "null".
            while (value is Function0<*>) value = value()
            value.toString()
        } catch (t: Throwable) {
            "Couldn't build log message: $t"
        }
        // With a throwable the level and the timestamp are dropped and logException is used, so
        // track(e) reaches the sinks the same way error(e) does.
        sinks().forEach { sink ->
            if (throwable != null) sink.logException(tag, text, throwable) else sink.log(tag, level, text, timestamp)
        }
    }

    companion object {
        /**
         * The started SDK's buffered logger, which sends lines to the debug action.
         */
        @Volatile
        var remote: LoggerBase? = null

        /**
         * remote is read on every call, so setting or enabling it takes effect with the next line.
         */
        private fun sinks(): List<LoggerBase> = listOfNotNull(CompositeLogger, remote?.takeIf { it.isEnabled })
    }
}
