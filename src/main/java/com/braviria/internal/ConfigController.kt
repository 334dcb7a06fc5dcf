/*
 * Adapts the SDK to the MediationAdapter interface. Privacy calls write into MediationSettings,
 * and initialize forwards to the BraviriaImpl singleton. trackRevenue updates session price stats
 * before sending an analytics event.
 */
package com.braviria.internal

import android.content.Context
import com.braviria.Braviria
import com.braviria.internal.mediation.MediationAdapter
import kotlinx.coroutines.launch

/**
 * The SDK as the mediation adapter sees it: start, privacy settings, debug log and revenue.
 */
internal class ConfigController : MediationAdapter {
    @Volatile
    var callback: (() -> Unit)? = null

    val serviceProvider: Lazy<AdsService> = lazy { sdkKoin().get() }

    override fun getVersion(): String = "0.1.0"

    override fun setAgeRestrictedUser(isAgeRestrictedUser: Boolean) {
        MediationSettings.isAgeRestrictedUser = isAgeRestrictedUser
    }

    override fun setConsent(hasPersonalizedAdsConsent: Boolean) {
        MediationSettings.tcfGdprApplies = hasPersonalizedAdsConsent
    }

    override fun setConsentString(consentString: String) {
        MediationSettings.consentString = consentString
    }

    override fun setDoNotSell(value: Boolean) {
        // true gives 1YY- and false gives 1YN-; the two strings differ only in the third
        // character.
        MediationSettings.usPrivacyConsentString = if (value) "1YY-" else "1YN-"
    }

    override fun isInitialized(): Boolean = Braviria.instance.isInitialized

    override fun initialize(context: Context, sdkKey: String) {
        val sdk = Braviria.instance as BraviriaImpl
        val wasInitialized = sdk.isInitialized
        sdk.initialize(context, sdkKey)
        // The config collector starts only on the call that moved the SDK from not initialized to
        // initialized, so repeated calls do not start it again.
        if (!wasInitialized && sdk.isInitialized) {
            sdk.scope.launch { ConfigFlowCollectorJob(this@ConfigController)() }
        }
    }

    override fun enableDebug(debug: Boolean) {
        CompositeLogger.setEnabled(debug)
    }

    override fun log(message: String, throwable: Throwable?) {
        LogCategory.ADS.log(throwable) { message }
    }

    override fun trackRevenue(currency: String, revenue: Double, params: Map<String, Any>) {
        if (!isInitialized()) {
            LogCategory.CORE.warn(SkippedTrackEventMessage)
            return
        }
        val sdk = Braviria.instance as BraviriaImpl
        val sessionManager = sdk.sessionManager.value
        // Locking the session manager keeps the cache write and both price updates together for
        // any code that locks on the same object.
        synchronized(sessionManager) {
            sessionManager.cache = AdRevenueEvent(revenue, params)
            with(sessionManager.session) {
                // Example: with adsShown 3, adsAvgPrice 2.0 and revenue 5.0, the new average is
                // (2.0 × 2 + 5.0) / 3 = 3.0; with adsShown 0 the revenue itself becomes the
                // average.
                adsAvgPrice = if (adsShown > 0) (adsAvgPrice * (adsShown - 1) + revenue) / adsShown else revenue
                if (revenue > adsMaxPrice) adsMaxPrice = revenue
            }
        }
        // The event carries the caller's params plus a revenue entry, which replaces any revenue
        // key already in params.
        sdk.eventTracker.value.trackEvent(AnalyticsEvent(currency, params = params + ("revenue" to revenue)))
    }

    override fun setImpressionListeningActivator(activator: () -> Unit) {
        callback = activator
    }
}
