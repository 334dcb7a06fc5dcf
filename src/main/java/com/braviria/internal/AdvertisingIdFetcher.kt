package com.braviria.internal

import com.google.android.gms.ads.identifier.AdvertisingIdClient

class AdvertisingIdFetcher(private val holder: AdvertisingIdHolder) {
    suspend fun fetch(): AdvertisingIdInfo? {
        return try {
            // A missing id is stored as an empty string rather than null.
            AdvertisingIdClient.getAdvertisingIdInfo(holder.context).let {
                holder.cache = AdvertisingIdInfo(
                    id = it.id ?: "",
                    isLimitAdTrackingEnabled = it.isLimitAdTrackingEnabled
                )
            }
            // Returns the freshly stored cache value.
            holder.cache
        } catch (e: Exception) {
            // Any failure is logged and mapped to null, so callers must handle a missing id.
            Telemetry.CORE.log(e, GaidErrorMessage)
            null
        }
    }
}
