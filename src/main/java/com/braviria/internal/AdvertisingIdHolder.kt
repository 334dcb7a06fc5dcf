/*
 * Supplies the Google advertising id through the MessageStore interface. Readiness comes from a
 * one-time Play services check. The id and its tracking limit are read from cache. fetchData hands
 * the real lookup to AdvertisingIdFetcher on the IO dispatcher and passes it this holder.
 */
package com.braviria.internal

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.withContext

/**
 * The Google advertising id (GAID), available when Play services are.
 */
internal class AdvertisingIdHolder(val context: Context) : MessageStore {
    /**
     * Computed once, on first use; any exception from the availability check counts as
     * unavailable.
     */
    private val enabled by lazy {
        runCatching {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }.getOrDefault(false)
    }

    @Volatile
    var cache: AdvertisingIdInfo? = null

    override fun isReady(): Boolean = enabled

    /**
     * With no cached info the id is treated as limited, so this is true until an id is held.
     */
    override fun isClosed(): Boolean = cache?.isLimitAdTracking ?: true

    override fun readLabel(): String? = cache?.id

    /**
     * Returns cache as it is when Play services are missing or an id is already held; otherwise
     * the fetcher's result is returned.
     */
    override suspend fun fetchData(): AdvertisingIdInfo? =
        if (!enabled || cache != null) {
            cache
        } else {
            withContext(MainThreadUtils.ioDispatcher.value) {
                AdvertisingIdFetcher(this@AdvertisingIdHolder).fetch()
            }
        }
}
