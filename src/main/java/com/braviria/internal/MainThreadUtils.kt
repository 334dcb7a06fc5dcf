/*
 * Keeps lazily created dispatchers and a main handler, and runs actions on the Android main
 * thread. An action runs directly when the caller is already on that thread; otherwise it is
 * posted through the handler.
 */
package com.braviria.internal

import android.os.Looper

internal object MainThreadUtils {

    /**
     * Backed by the single daemon thread from MainThreadDispatcherProvider, created on first
     * access.
     */
    val mainDispatcher = lazy(MainThreadDispatcherProvider)
    val defaultDispatcher = lazy(DefaultDispatcherProvider)
    val ioDispatcher = lazy(IoDispatcherProvider)
    val unconfinedDispatcher = lazy(MainDispatcherProvider)
    val mainHandler = lazy(MainHandlerProvider)

    fun runOnMainThread(action: () -> Unit) {
        // When the caller is already on the main looper's thread, the action runs synchronously
        // before this method returns.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            return action()
        }
        mainHandler.value.post {
            invokeAction(action)
        }
    }

    private fun invokeAction(action: () -> Unit) {
        action()
    }
}
