/*
 * Provides advertising id info. When the availability check passes, it fetches the info on the IO
 * dispatcher; otherwise it returns the last cached value.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.withContext

internal class ConfigSource2(private val context: Context) : MessageStore {
    /**
     * Computed once, on first use.
     */
    private val enabled by lazy(MrgsClassAvailabilityCheck)
    @Volatile
    var cachedConfig: AdvertisingIdInfo? = null
    val configLazy = lazy { loadConfig() }
    override fun readLabel() = cachedConfig?.id
    /**
     * True when nothing is cached yet as well as when limit ad tracking is on; only an explicit
     * false reports open.
     */
    override fun isClosed() = cachedConfig?.isLimitAdTracking != false
    override fun isReady() = enabled

    override suspend fun fetchData(): AdvertisingIdInfo? {
        return if (enabled) {
            withContext(MainThreadUtils.ioDispatcher.value) {
                OpenUdidFetcher(this@ConfigSource2).fetch()
            }
        } else cachedConfig
    }

    /**
     * The MRGS core's own preferences file, where it keeps the device's open udid.
     */
    fun loadConfig(): SharedPreferences = context.getSharedPreferences("open_udid_cache", Context.MODE_PRIVATE)
}
