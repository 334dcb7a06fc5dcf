/*
 * Looks up the advertising ID through Google Play services, stores it in the holder's cache and
 * returns it. If the lookup throws, it logs the error and returns null.
 */
package com.braviria.internal

import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class AdvertisingIdFetcher(private val holder: AdvertisingIdHolder) {
    suspend fun fetch(): AdvertisingIdInfo? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(holder.context).let {
                // A missing ID from the client is replaced by an empty string, so the cached info
                // never holds a null id.
                holder.cache = AdvertisingIdInfo(
                    id = it.id ?: "",
                    isLimitAdTracking = it.isLimitAdTrackingEnabled
                )
            }
            holder.cache
        } catch (e: Exception) {
            LogCategory.CORE.log(e, GaidErrorMessage)
            null
        }
    }
}
