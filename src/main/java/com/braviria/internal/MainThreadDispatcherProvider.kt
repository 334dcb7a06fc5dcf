/*
 * Builds a coroutine dispatcher on a new single-thread executor whose thread is named
 * "Braviria.Main". Each call creates another executor and thread.
 */
package com.braviria.internal

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

internal object MainThreadDispatcherProvider : () -> ExecutorCoroutineDispatcher {

    override fun invoke(): ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor(::newMainThread)
            .asCoroutineDispatcher()

    private fun newMainThread(runnable: Runnable): Thread = Thread(
        runnable,
        "Braviria.Main"
    ).apply {
        // As a daemon thread, it does not keep the process from exiting.
        isDaemon = true
    }
}
