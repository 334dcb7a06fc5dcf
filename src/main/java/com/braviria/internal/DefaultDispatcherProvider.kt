/*
 * Supplies the shared Default coroutine dispatcher as a no-argument function, for CPU-bound work.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Returns [Dispatchers.Default]. */
internal object DefaultDispatcherProvider : () -> CoroutineDispatcher {
  override fun invoke(): CoroutineDispatcher = Dispatchers.Default
}
