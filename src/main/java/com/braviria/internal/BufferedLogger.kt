/*
 * Holds formatted log lines in memory and sends them in batches as one "debug" request through an
 * EventQueueSender resolved from Koin. log and logError append records while holding the buffer
 * lock. flush takes a snapshot and clears the buffer under the same lock, then sends outside it.
 * While debugEnabled is null the buffer keeps at most 250 records by dropping the oldest. When it
 * is true, reaching 250 signals an early flush.
 */
package com.braviria.internal

import android.util.Log
import com.braviria.internal.logger.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.mp.KoinPlatformTools

internal class BufferedLogger : LoggerBase(), KoinComponent {

    @Volatile var debugEnabled: Boolean? = null
    val buffer = ArrayList<LogRecord2>()
    val flushTask = RemoteLoggerHandle(this::flush, TimeUnit.MINUTES)
    /**
     * Resolved lazily, so the sender is looked up only when a flush first has records to send.
     */
    private val analytics by lazy(KoinPlatformTools.defaultLazyMode(), SenderResolver(this))

    /**
     * Logging counts as enabled unless debugEnabled has been set to false.
     */
    override val isEnabled get() = debugEnabled == null || debugEnabled == true

    /**
     * Resolves dependencies from the Koin instance returned by sdkKoin.
     */
    override fun getKoin(): Koin = sdkKoin()

    override fun log(tag: Logger.Tag, level: Logger.Level, message: String, time: Long?) {
        // Messages mentioning the /debug endpoint are not buffered.
        if (!message.contains("/debug")) {
            // Records without a caller timestamp get the current wall-clock time.
            append("[$tag] $level $message", time ?: System.currentTimeMillis())
        }
    }

    override fun logError(tag: Logger.Tag, message: String, throwable: Throwable?) {
        if (!message.contains("/debug")) {
            // Each error becomes one record with the stack trace appended; the trace is empty when
            // throwable is null.
            append("[$tag] ${Logger.Level.ERROR} $message :stacktrace[${Log.getStackTraceString(throwable)}]",
                System.currentTimeMillis()
            )
        }
    }

    private fun append(message: String, time: Long) {
        synchronized(buffer) {
            // While the state is undecided, keep only the latest 250 records.
            if (buffer.size >= 250 && debugEnabled == null) buffer.removeAt(0)
            buffer.add(LogRecord2(message, time))

            // When enabled, a full buffer is flushed right away.
            if (buffer.size >= 250 && debugEnabled == true) {
                flushTask.signal()
            }
        }
    }

    private fun flush() {
        val records: List<LogRecord2>
        synchronized(buffer) {
            // Copying and clearing in one locked step means records appended during sending go
            // into the next batch, and no record is sent twice.
            records = ArrayList(buffer)
            buffer.clear()
        }

        if (records.isNotEmpty()) {
            val sender = analytics
            val builder = ConfigBuilder()
            ActionRequestBuilder(MessagesRequestBuilder(records), "debug").invoke(builder)
            // The send is launched in the sender's coroutine scope, so flush returns without
            // waiting for it.
            sender.launch { sender.sendMessage(ServerMessage(builder)) }
        }
    }

    /**
     * Has no effect; only debugEnabled changes the behaviour.
     */
    override fun setEnabled(enabled: Boolean) {}
}
