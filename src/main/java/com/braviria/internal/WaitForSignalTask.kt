package com.braviria.internal

import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import kotlinx.coroutines.withContext

private suspend fun EventQueueSender.waitForSignal() {
    // Reads the background task once before looping.
    withContext(io) { storage.readBackgroundTask() }
    while (true) {
        signal.withLock {
            try {
                processQueue()
                // Processes the queue at least every 10 seconds even without a signal; an
                // interrupt triggers one more pass instead of ending the loop.
                condition.await(10, TimeUnit.SECONDS)
            } catch (ex: InterruptedException) {
                processQueue()
            }
        }
    }
}
