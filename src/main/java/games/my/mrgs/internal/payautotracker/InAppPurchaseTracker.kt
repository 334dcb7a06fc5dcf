/*
 * Detects when the billing library's proxy purchase activity is shown and then reports the user's
 * purchase history to the metrics center. It reads that history in the background through the
 * billing wrapper. `initializeBillingWrapper` must run first, or tracking never starts. Reporting
 * is skipped when no remote config has been loaded or auto-tracking is off. One shared instance is
 * created lazily.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context

import androidx.annotation.NonNull
import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.config.MRGSRemoteConfig
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

@RestrictTo
internal class InAppPurchaseTracker private constructor() {

    private var billingClientWrapper: InAppGoogleBillingClientWrapper? = null

    fun initializeBillingWrapper(context: Context) {
        try {
            // If the billing classes are missing, the constructor throws and the error is caught
            // below, so the field stays null and tracking stays off.
            InAppGoogleBillingClientWrapper().also { billingClientWrapper = it }.initialize(context)
            MRGSLog.d("InAppPurchaseTracker was initialized.")
        } catch (e: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: " + e.message)
        }
    }

    fun trackPurchasesIfAvailable(@NonNull activity: Activity) {
        // The activity is matched by its class name string, so this check needs no billing class
        // on the classpath.
        if (billingClientWrapper != null &&
            "com.android.billingclient.api.ProxyBillingActivity" == activity.javaClass.name) {
            MRGSThreadUtil.invokeInBackground { trackPurchases() }
        }
    }

    private fun trackPurchases() {
        val latestConfig = MRGSRemoteConfig.getInstance().latestConfig
        // A config that has not been received yet counts as disabled.
        if (latestConfig == null || latestConfig.isAutoTrackingDisabled) return
        // A null purchase list sends nothing; each entry becomes one history purchase event.
        billingClientWrapper?.getPurchaseHistory { purchases ->
            purchases?.forEach {
                sendPurchaseRequest(it)
                MRGSLog.d("$TAG sendPurchaseRequest item: ${it.productIds}")
            }
        }
    }

    private fun sendPurchaseRequest(purchase: InAppHistoryPurchase) {
        MetricsCenter.getInstance().addHistoryPurchaseEvent(purchase)
    }

    companion object {

        private val TAG = InAppPurchaseTracker::class.simpleName

        @Volatile
        private var instance: InAppPurchaseTracker? = null

        @JvmStatic
        fun getInstance(): InAppPurchaseTracker =
                instance
                        ?: synchronized(this) {
                            instance
                                    ?: InAppPurchaseTracker()
                                            .apply { instance = this }
                        }

    }

}
