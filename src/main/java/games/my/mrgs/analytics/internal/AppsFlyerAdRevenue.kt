/*
 * Forwards an ad revenue event to AppsFlyer from inside the callback of MRGSDevice.getOpenUDID.
 * The network, currency and amount go into AFAdRevenueData, with the mediation name mapped to
 * AppsFlyer's enum. The extra parameters are a copy of the caller's map with sender, user id and
 * device id added. Any throwable is caught and logged instead of being thrown.
 */
package games.my.mrgs.analytics.internal

import androidx.annotation.RestrictTo
import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers

@RestrictTo
internal object AppsFlyerAdRevenue {

    fun logAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String,
        currencyCode: String,
        revenue: Double,
        map: Map<String, Any>?
    ) {
        MRGSDevice.getInstance().getOpenUDID { deviceId ->
            try {
            val data: AFAdRevenueData = AFAdRevenueData(
                monetizationNetwork,
                from(mediationNetwork),
                currencyCode,
                revenue
            )
                // Copying leaves the caller's map untouched, and a null map becomes an empty one.
                var aMap: MutableMap<String, Any> = map.orEmpty().toMutableMap()
                // This overwrites any "sender" value the caller passed in.
                aMap["sender"] = "client"
                // An empty user id is not added.
                MRGSUsers.getInstance().currentUserId?.apply {
                    if (isNotEmpty()) {
                        aMap["mrgs_user_id"] = this
                    }
                }
                deviceId?.apply { aMap["mrgs_device_id"] = this }
                // Removing and re-adding a key moves it to the end of the LinkedHashMap's order,
                // so these four keys come last in this order when they exist. A missing key is not
                // added.
                aMap.remove("country")?.let { aMap["country"] = it }
                aMap.remove("ad_unit")?.let { aMap["ad_unit"] = it }
                aMap.remove("ad_type")?.let { aMap["ad_type"] = it }
                aMap.remove("placement")?.let { aMap["placement"] = it }
                MRGSLog.d("MRGSAnalytics#logAdRevenue")
                AppsFlyerLib.getInstance().logAdRevenue(data, aMap)
            } catch (e: Throwable) {
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: ${e}")
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so for example "applovinmax" falls through to
     * CUSTOM_MEDIATION.
     */
    private fun from(network: String): MediationNetwork {
        return when (network) {
            "DirectMonetization" -> MediationNetwork.DIRECT_MONETIZATION_NETWORK
            "Yandex" -> MediationNetwork.YANDEX
            "Toponpte" -> MediationNetwork.TOPON_PTE
            "ChartBoost" -> MediationNetwork.CHARTBOOST
            "Fyber" -> MediationNetwork.FYBER
            "Topon" -> MediationNetwork.TOPON
            "Unity" -> MediationNetwork.UNITY
            "IronSource" -> MediationNetwork.IRONSOURCE
            "ApplovinMax" -> MediationNetwork.APPLOVIN_MAX
            "Appodeal" -> MediationNetwork.APPODEAL
            "GoogleAdMob" -> MediationNetwork.GOOGLE_ADMOB
            "Tradplus" -> MediationNetwork.TRADPLUS
            "Admost" -> MediationNetwork.ADMOST
            else -> MediationNetwork.CUSTOM_MEDIATION
        }

    }
}
