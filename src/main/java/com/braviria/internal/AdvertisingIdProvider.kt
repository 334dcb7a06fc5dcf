/*
 * Supplies the Huawei advertising ID as a MessageStore, fetching it on demand and caching it in a
 * volatile field that the synchronous accessors read. readLabel and isClosed report only their
 * defaults until fetchData has stored a value.
 */
package com.braviria.internal

import android.content.Context
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.withContext

internal class AdvertisingIdProvider(
    val context: Context
) : MessageStore {

    @Volatile
    var advertisingInfo: AdvertisingIdInfo? = null

    val huaweiAvailable = lazy(HuaweiAdsAvailabilityCheck(this))

    override suspend fun fetchData(): AdvertisingIdInfo? {
        // Fetches only when Huawei services are available and nothing is cached; otherwise the
        // cached value, possibly null, is returned.
        return if (huaweiAvailable.value && advertisingInfo == null) {
            withContext(MainThreadUtils.ioDispatcher.value) {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                AdvertisingIdInfo(
                    id = info.id,
                    isLimitAdTracking = info.isLimitAdTrackingEnabled
                ).also { advertisingInfo = it }
            }
        } else {
            advertisingInfo
        }
    }

    override fun readLabel(): String? {
        return advertisingInfo?.id
    }

    /**
     * Having no info yet counts as limited tracking.
     */
    override fun isClosed(): Boolean = advertisingInfo?.isLimitAdTracking ?: true

    override fun isReady(): Boolean = huaweiAvailable.value
}
