/*
 * Supplies the shared IO coroutine dispatcher as a no-argument function, for blocking I/O work.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Returns [Dispatchers.IO]. */
internal object IoDispatcherProvider : () -> CoroutineDispatcher {
  override fun invoke(): CoroutineDispatcher = Dispatchers.IO
}
