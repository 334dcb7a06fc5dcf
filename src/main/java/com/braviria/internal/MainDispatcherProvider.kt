/*
 * Function object that supplies the coroutine dispatcher bound to the Android main thread on each
 * call.
 */
package com.braviria.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

internal object MainDispatcherProvider : () -> MainCoroutineDispatcher {
    override fun invoke(): MainCoroutineDispatcher {
        return Dispatchers.Main
    }
}
