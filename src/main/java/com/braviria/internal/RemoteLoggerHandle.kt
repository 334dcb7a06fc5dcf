/*
 * Owns at most one RemoteLoggerThread that runs the given job. start creates and starts the thread
 * once, and signal wakes it early from a timed wait. stop or close marks the thread stopped, wakes
 * it so its loop can exit, and drops the reference, so a later start creates a new thread.
 */
package com.braviria.internal

import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

internal class RemoteLoggerHandle(
    private val job: Runnable,
    private val delayUnit: TimeUnit,
) : Closeable {

    @Volatile
    private var thread: RemoteLoggerThread? = null

    fun signal() {
        // Read once into a local, since stop may clear the volatile field concurrently.
        val t = thread
        if (t == null || t.stopped.get()) {
            return
        }
        try {
            t.lock.lock()
            t.condition.signal()
            t.lock.unlock()
        } catch (ex: Exception) {
            LogCategory.CORE.logException(ex, JobSignalFailedMessage)
        }
    }

    fun start() {
        if (thread == null) {
            // Checked again under the handle's monitor, so concurrent start calls create only one
            // thread.
            synchronized(this) {
                if (thread == null) {
                    thread = RemoteLoggerThread(
                        job,
                        delayUnit,
                    ).also(Thread::start)
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        thread?.apply {
            stopped.set(true)
            try {
                // The condition may only be signalled while its lock is held
                lock.withLock {
                    condition.signal()
                }
            } catch (ex: Exception) {
                LogCategory.CORE.logException(ex, JobTerminateErrorMessage)
            }
        }
        thread = null
    }

    override fun close() {
        stop()
    }
}
