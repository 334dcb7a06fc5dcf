/*
 * Logging parts and defaults of the HTTP client. A per-call buffer collects log lines and writes
 * them out at most once. A case-insensitive set holds the header names whose values are hidden.
 * The file also sets the default timeouts and orders headers for the log.
 */
package com.braviria.internal

import java.util.TreeSet
import java.util.concurrent.atomic.AtomicBoolean
import io.ktor.client.plugins.HttpTimeout

/**
 * The log lines of one HTTP call; they are written to the NETWORK channel once, when the call
 * ends or fails.
 */
internal class LogBuffer {
    val buffer = StringBuilder()
    /**
     * compareAndSet lets exactly one caller win when the end and the failure of a call race, so
     * the lines are written once.
     */
    val flushed = AtomicBoolean(false)
    private var lastRequest = StringBuilder()

    fun appendLine(text: CharSequence) {
        // Keeps a copy of only the most recent line, replacing the one before.
        lastRequest = StringBuilder(text)
        buffer.append(text).append('\n')
    }

    fun getLastRequest(): CharSequence = lastRequest

    /**
     * True only for the first caller; later calls return false and change nothing.
     */
    fun markFlushedIfNeeded(): Boolean = flushed.compareAndSet(false, true)

    fun flush() {
        if (markFlushedIfNeeded()) {
            val logs = buffer.trim().toString()
            // A buffer that holds only whitespace still counts as flushed, but nothing is logged.
            if (logs.isNotEmpty()) LogCategory.NETWORK.i { logs }
        }
    }
}

/** Settings of the HTTP logging plugin: the headers whose values are hidden. */
internal class HttpDefaultsConfig {
    /**
     * "Authorization" and "authorization" are one entry here.
     */
    val headersToRedact: TreeSet<String> = sortedSetOf(String.CASE_INSENSITIVE_ORDER)
}

/** Default timeouts of the SDK's HTTP client. */
internal object TimeoutConfig : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(config: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        // 60_000 ms is one minute, for both the connect limit and the whole-request limit.
        config.connectTimeoutMillis = 60_000L
        config.requestTimeoutMillis = 60_000L
    }
}

/** Orders headers by name for the log. */
internal class HeaderComparator : Comparator<Map.Entry<String, List<String>>> {
    override fun compare(a: Map.Entry<String, List<String>>, b: Map.Entry<String, List<String>>): Int =
        a.key.compareTo(b.key)
}
