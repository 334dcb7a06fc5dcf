package com.braviria.internal

import android.content.Context
import kotlinx.coroutines.withContext

internal class AdvertisingInfoHolder(
    val context: Context,
) : MessageStore {
    private val enabled by lazy(GoogleAvailabilityChecker(this))

    @Volatile
    private var cache: AdvertisingIdInfo? = null

    override val isInitialized: Boolean
        get() = enabled

    /**
     * Reports limited tracking until an id is cached.
     */
    override val fieldValue: Boolean
        get() = cache?.isLimitAdTracking ?: true

    override val fieldId: String?
        get() = cache?.id

    /**
     * No I/O when unavailable or already cached. Otherwise the fetch runs on the IO dispatcher.
     */
    override suspend fun fetchData(): AdvertisingIdInfo? =
        if (!enabled || cache != null) {
            cache
        } else {
            withContext(IoDispatchers.ioDispatcher.value) {
                OdidFetcher(context)
            }
        }
}
