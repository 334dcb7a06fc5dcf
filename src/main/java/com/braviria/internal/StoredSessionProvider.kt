package com.braviria.internal

import android.content.Context
import kotlinx.coroutines.withContext

internal class StoredSessionProvider(
    val context: Context,
) : MessageStore {
    private val servicesAvailable by lazy(AdvertisingIdChecker(this))

    @Volatile
    private var data: AdvertisingIdInfo? = null

    override val isInitialized: Boolean
        get() = servicesAvailable

    /**
     * Defaults to limited tracking while no data is held.
     */
    override val fieldValue: Boolean
        get() = data?.isLimitAdTracking ?: true

    override val fieldId: String?
        get() = data?.id

    /**
     * Returns the held data without I/O when services are unavailable or data exists. Otherwise it
     * loads on the IO dispatcher.
     */
    override suspend fun fetchData(): AdvertisingIdInfo? =
        if (!servicesAvailable || data != null) {
            data
        } else {
            withContext(IoDispatchers.ioDispatcher.value) {
                AdvertisingIdLoader(context)
            }
        }
}
