package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Starts or pauses session tracking and event sending as the app moves
 * between foreground and background.
 */
internal class PlaybackStateCollector(
    private val coordinator: BraviriaImpl,
) : FlowCollector<PlaybackState> {

    override suspend fun emit(
        value: PlaybackState,
    ) {
        value.also {
            // FOREGROUND starts the session and sender, then returns; any other state except
            // BACKGROUND is ignored.
            if (it == PlaybackState.FOREGROUND) {
                // Start sender thread when app is in the foreground
                with(coordinator) {
                    sessionManager.value.startSession()
                    with(eventQueueSender.value) {
                        // The thread is checked again inside the lock so two callers cannot both
                        // start it, since starting a Thread twice throws.
                        if (!senderThread.isAlive) {
                            synchronized(senderThread) {
                                if (!senderThread.isAlive) {
                                    senderThread.start()
                                }
                            }
                        }
                        running = false
                        lastRunMillis = 0L
                    }
                }
                return
            }

            if (it == PlaybackState.BACKGROUND) {
                // Pause tracking when app goes to the background
                with(coordinator) {
                    if (logger.debugEnabled == true) {
                        // Buffered log output is flushed before the app goes to the background,
                        // while the process is still running normally.
                        logger.flushTask.signal()
                    }
                    sessionManager.value.pauseSession()
                    with(eventQueueSender.value) {
                        running = true
                        // The time the sender was asked to stop is recorded here; coming back to
                        // the foreground resets it to 0.
                        lastRunMillis = System.currentTimeMillis()
                    }
                }
            }
        }
    }
}
