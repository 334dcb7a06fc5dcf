/*
 * Ktor retry delay function that returns zero, so every retry happens immediately.
 */
package com.braviria.internal

import io.ktor.client.plugins.HttpRequestRetry

internal object ZeroDelayFunction : (HttpRequestRetry.DelayContext, Int) -> Long {
    override fun invoke(context: HttpRequestRetry.DelayContext, retryCount: Int): Long = 0L
}
