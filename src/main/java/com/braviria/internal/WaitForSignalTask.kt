/*
 * After one storage read on the IO dispatcher, loops forever: each pass processes the queue under
 * the lock, then waits up to 10 seconds for a signal.
 */
package com.braviria.internal

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext

internal suspend fun EventQueueSender.waitForSignal() {
    withContext(MainThreadUtils.ioDispatcher.value) { storage.readBackgroundTask() }
    while (true) {
        lock.lock()
        try {
            try {
                processQueue()
                condition.await(10, TimeUnit.SECONDS)
            } catch (ex: InterruptedException) {
                processQueue()
            }
        } finally {
            lock.unlock()
        }
    }
}
