/*
 * Turns Didomi outcomes into MRGS consent statuses and, when enabled, into Firebase Analytics
 * consent. A skipped initialization dispatches NOT_TCF_COUNTRY or TIMEOUT, a received consent
 * status dispatches FINISHED, and a consent-change event stores the relevant enabled vendors. The
 * Firebase path runs only when enableFirebaseConsentSetting was set to true, the FirebaseAnalytics
 * class exists and an app context is available. It then enables analytics collection or sets
 * consent through the reflection helpers in FirebaseUtils.
 */
package games.my.mrgs.didomi.internal

import android.util.Log

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGS
import games.my.mrgs.MRGService
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.ConsentStatus
import games.my.mrgs.internal.CoreDispatcher

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ConsentManager(
    private val didomi: Didomi
) : EventListener(), MRGSDidomiListener {

    companion object {
        private const val PREF_ENABLED_VENDORS = "didomi.enabled_vendors"
    }

    /**
     * Off by default, so no Firebase call is made until enableFirebaseConsentSetting(true) is
     * called.
     */
    private var enableFirebaseConsentSetting: Boolean = false

    /**
     * The flag is stored even when Firebase is missing; each Firebase path checks library
     * availability again, so the warning is the only effect in that case.
     */
    fun enableFirebaseConsentSetting(enabled: Boolean) {
        enableFirebaseConsentSetting = enabled
        if (enabled && !isFirebaseAnalyticsLibAvailable()) {
            Log.w(
                "MRGSDidomi", "enableFirebaseConsentSetting is ignored, cause: " +
                        "Couldn't find FirebaseAnalytics in the project."
            )
        }
    }

    override fun onInitializationSkipped(reason: MRGSDidomi.InitializationSkipReason) {
        when (reason) {
            MRGSDidomi.InitializationSkipReason.NOT_TCF_COUNTRY ->
                CoreDispatcher.dispatchConsentStatus(ConsentStatus.NOT_TCF_COUNTRY)
            MRGSDidomi.InitializationSkipReason.TIMEOUT ->
                CoreDispatcher.dispatchConsentStatus(ConsentStatus.TIMEOUT)
        }

        if (!enableFirebaseConsentSetting || !isFirebaseAnalyticsLibAvailable()) {
            return
        }

        val context = MRGService.getAppContext()
        if (context == null) {
            Log.e("MRGSDidomi", "Couldn't call FirebaseAnalytics, cause: context is null.")
            return
        }

        enableFirebaseAnalyticsCollections()

        // Outside TCF countries, both analytics and ad consent are granted. On timeout, the
        // vendors saved by the last consent change are reused; with nothing saved, both are denied
        // because the empty set contains neither vendor id.
        when (reason) {
            MRGSDidomi.InitializationSkipReason.NOT_TCF_COUNTRY -> {
                setFirebaseAnalyticsConsent(context, true, true)
            }
            MRGSDidomi.InitializationSkipReason.TIMEOUT -> {
                val enabledVendors = MRGS.getUserDefaultsStrings(PREF_ENABLED_VENDORS, emptySet())!!
                setFirebaseConsent(enabledVendors)
            }
        }
    }

    override fun onReceiveConsentStatus() {
        CoreDispatcher.dispatchConsentStatus(ConsentStatus.FINISHED)
        enableFirebaseAnalyticsCollections()
    }

    override fun consentChanged(event: ConsentChangedEvent) {
        // Only the two vendor ids that setFirebaseConsent reads are persisted, so the TIMEOUT path
        // can rebuild the same consent without Didomi's user status.
        val enabledVendors = didomi.userStatus.vendors.global.enabled
        val toSave = mutableSetOf<String>().apply {
            if (enabledVendors.contains("google")) add("google")
            if (enabledVendors.contains("c:googleana-4TXnJigR")) add("c:googleana-4TXnJigR")
        }
        MRGS.setUserDefaultsStrings(PREF_ENABLED_VENDORS, toSave)
        setFirebaseConsent(enabledVendors)
    }

    private fun enableFirebaseAnalyticsCollections() {
        if (!enableFirebaseConsentSetting || !isFirebaseAnalyticsLibAvailable()) {
            return
        }
        val context = MRGService.getAppContext()
        if (context == null) {
            Log.e(
                "MRGSDidomi",
                "Couldn't set FirebaseAnalyticsCollectionEnabled, cause: context is null."
            )
            return
        }
        setFirebaseAnalyticsCollectionEnabled(context, true)
    }

    private fun setFirebaseConsent(enabledVendors: Set<String>) {
        if (!enableFirebaseConsentSetting || !isFirebaseAnalyticsLibAvailable()) {
            return
        }
        val context = MRGService.getAppContext()
        if (context == null) {
            Log.e(
                "MRGSDidomi",
                "Couldn't set FirebaseAnalytics consent, cause: context is null."
            )
            return
        }
        // c:googleana-4TXnJigR maps to analyticsGranted and google to adGranted; for example,
        // enabled vendors {google} give analytics denied and ad granted.
        val analyticsGranted = enabledVendors.contains("c:googleana-4TXnJigR")
        val adGranted = enabledVendors.contains("google")
        setFirebaseAnalyticsConsent(context, analyticsGranted, adGranted)
    }

}
