/*
 * Reads "openUdid" from the holder's lazily loaded config and caches it in the holder as
 * AdvertisingIdInfo with limit-ad-tracking off, then returns it. On an exception it logs and
 * returns null.
 */
package com.braviria.internal

internal class OpenUdidFetcher(
    private val holder: ConfigSource2
) {
    fun fetch(): AdvertisingIdInfo? = try {
        holder.cachedConfig = AdvertisingIdInfo(
            id = holder.configLazy.value.getString("openUdid", "") ?: "",
            isLimitAdTracking = false
        )
        holder.cachedConfig
    } catch (ex: Exception) {
        LogCategory.CORE.logException(ex, DeviceIdErrorMessage)
        null
    }
}
