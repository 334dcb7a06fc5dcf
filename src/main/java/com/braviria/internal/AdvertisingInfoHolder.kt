/*
 * MessageStore backed by an AdvertisingIdInfo. isClosed is true when nothing is cached or
 * limit-ad-tracking is set. fetchData returns the cache when it is disabled or filled; otherwise
 * it runs OdidFetcher on the IO dispatcher.
 */
package com.braviria.internal

import android.content.Context
import kotlinx.coroutines.withContext

internal class AdvertisingInfoHolder(
    val context: Context,
) : MessageStore {
    private val enabled by lazy(HuaweiAvailabilityChecker(this))

    @Volatile
    var cache: AdvertisingIdInfo? = null

    override fun isReady(): Boolean = enabled

    override fun isClosed(): Boolean = cache?.isLimitAdTracking ?: true

    override fun readLabel(): String? = cache?.id

    override suspend fun fetchData(): AdvertisingIdInfo? =
        if (!enabled || cache != null) {
            // This method never writes cache itself.
            cache
        } else {
            withContext(MainThreadUtils.ioDispatcher.value) {
                OdidFetcher(this@AdvertisingInfoHolder).fetch()
            }
        }
}
