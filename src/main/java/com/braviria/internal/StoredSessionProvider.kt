/*
 * MessageStore backed by an AdvertisingIdInfo. isClosed is true when no data is held or
 * limit-ad-tracking is set. fetchData returns data when unavailable or already filled; otherwise
 * it runs AdvertisingIdLoader on the IO dispatcher.
 */
package com.braviria.internal

import android.content.Context
import kotlinx.coroutines.withContext

internal class StoredSessionProvider(
    val context: Context,
) : MessageStore {
    private val servicesAvailable by lazy(AdvertisingIdChecker(this))

    @Volatile
    var data: AdvertisingIdInfo? = null

    override fun isReady(): Boolean = servicesAvailable

    override fun isClosed(): Boolean = data?.isLimitAdTracking ?: true

    override fun readLabel(): String? = data?.id

    override suspend fun fetchData(): AdvertisingIdInfo? =
        if (!servicesAvailable || data != null) {
            // This method never writes data itself.
            data
        } else {
            withContext(MainThreadUtils.ioDispatcher.value) {
                AdvertisingIdLoader(this@StoredSessionProvider).load()
            }
        }
}
