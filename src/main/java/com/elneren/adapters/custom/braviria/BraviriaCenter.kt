/*
 * Singleton that owns one MediationAdapter and bridges it to AppLovin: it initializes the SDK
 * once, passes privacy settings from MAX initialization parameters to the adapter, and feeds MAX
 * revenue events into the adapter's revenue tracking. initialize stores the AppLovinCommunicator
 * that impression listening needs, so the activator callback does nothing until initialize has
 * run. Once activated, it subscribes to the revenue topic at most once, and each qualifying
 * message becomes one trackRevenue call with a fixed field map.
 */
package com.elneren.adapters.custom.braviria

import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.braviria.internal.mediation.MediationAdapter
import java.util.concurrent.atomic.AtomicBoolean

object BraviriaCenter : AppLovinCommunicatorSubscriber {
    /**
     * The adapter is created when the object is first accessed, and the activator callback is
     * registered on it before any other use.
     */
    private val mediationAdapter: MediationAdapter = MediationAdapter.newAdapter().apply {
        setImpressionListeningActivator(this@BraviriaCenter::onActivateImpressionListening)
    }

    /**
     * Read once when the object is created; getSdkVersion returns this cached value.
     */
    private val sdkVersion = mediationAdapter.getVersion()

    val isInitialized: Boolean get() = mediationAdapter.isInitialized()

    fun getSdkVersion(): String = sdkVersion

    override fun getCommunicatorId(): String = "braviria"

    private var communicator: AppLovinCommunicator? = null

    fun initialize(context: Context, appKey: String) {
        // Double-checked: the unlocked check skips the lock once the adapter is initialized, and
        // the check inside the lock keeps two concurrent callers from both initializing.
        if (isInitialized) return

        synchronized(this) {
            if (!isInitialized) {
                communicator = AppLovinCommunicator.getInstance(context)
                mediationAdapter.initialize(context, appKey)
            }
        }
    }

    fun updateUserPrivacySettings(parameters: MaxAdapterInitializationParameters?) {
        if (parameters == null) return

        parameters.hasUserConsent()?.let { consent ->
            mediationAdapter.setConsent(consent)
        }
        parameters.consentString?.let {
            mediationAdapter.setConsentString(it)
        }
        parameters.isDoNotSell?.let {
            mediationAdapter.setDoNotSell(it)
        }
        // Any Throwable raised while reading or applying the age-restricted flag is swallowed, so
        // the consent and do-not-sell values already applied above stay in effect.
        try {
            parameters.isAgeRestrictedUser?.let {
                mediationAdapter.setAgeRestrictedUser(it)
            }
        } catch (ignored: Throwable) {
        }
    }

    private val isImpressionListeningActive = AtomicBoolean()

    private fun onActivateImpressionListening() {
        if (communicator != null) {
            // compareAndSet limits the subscription to one, even if the activator fires repeatedly
            // or from several threads.
            if (isImpressionListeningActive.compareAndSet(false, true)) {
                communicator?.subscribe(this, TOPIC_MAX_REVENUE_EVENTS)
            }
        }
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        if (mediationAdapter.isInitialized()
            && message != null
            && message.topic == TOPIC_MAX_REVENUE_EVENTS
            && message.messageData != null
        ) {
            val data = message.messageData
            // The revenue value is passed both as the amount and as revenueSum; string fields
            // missing from the data default to empty, and currency is always USD.
            mediationAdapter.trackRevenue(
                "applovin_view",
                data.getDouble(DATA_KEY),
                mapOf(
                    "currency" to "USD",
                    "mediationNetwork" to "applovin",
                    "id" to data.getString("id", ""),
                    "idCreative" to data.getLong("creative_id"),
                    "idMaxAdUnit" to data.getString("max_ad_unit_id", ""),
                    "thirdPartyPlacement" to data.getString("third_party_ad_placement_id", ""),
                    "networkName" to data.getString("network_name", ""),
                    "networkPlacement" to data.getString("network_placement", ""),
                    "adFormat" to data.getString("ad_format", ""),
                    "revenueSum" to data.getDouble(DATA_KEY),
                    "revenueEvent" to data.getString("revenue_event", ""),
                    "revenuePrecision" to data.getString("precision", ""),
                    "revenueCountryCode" to data.getString("country_code", ""),
                    "customSdkNetworkName" to data.getString("custom_sdk_network_name", ""),
                    "videoView" to data.getString("video_view", ""),
                    "userSegment" to data.getString("user_segment", "")
                )
            )
        }
    }

    private const val TOPIC_MAX_REVENUE_EVENTS = "max_revenue_events"
    private const val DATA_KEY = "revenue"

    /**
     * Tag and message are joined with one space, so tag "Init" and message "done" are logged as
     * "Init done".
     */
    fun log(tag: String, message: String, e: Throwable? = null) {
        mediationAdapter.log("$tag $message", e)
    }
}
