/*
 * Receives the server's reply to a purchase check and reports the purchase to analytics when the
 * reply allows it. uploadFinished parses the body as JSON, requires status 200 and a "response"
 * object, then builds a PaymentCheck from that object. It stops unless the check is flagged for
 * client reporting and is the first client validation. Subscriptions then go to trackSubscription,
 * which emits a trial or subscription event per product. Everything else goes to trackPurchase,
 * which reports each product's SKU, currency, quantity and price. The billing name given at
 * construction is put on every trial and subscription event.
 */
package games.my.mrgs.analytics.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.internal.events.SubscriptionEvent
import games.my.mrgs.analytics.internal.events.TrialEvent
import games.my.mrgs.internal.MRGSTransferManager

import org.json.JSONObject

@RestrictTo
internal class PaymentCheckHandler(
    private val billingName: String
) : MRGSTransferManager.MRGSTransferManagerDelegate {
    override fun uploadFailed(type: MRGSMap?, body: String?, params: MRGSMap?) {}

    override fun uploadFinished(body: String?, params: MRGSMap?) {
        if (body == null) {
            return
        }

        val response = try {
            JSONObject(body)
        } catch (e: Exception) {
            MRGSLog.d("$TAG - payment handler error: $e")
            null
        } ?: return

        // optInt yields 0 when status is missing or not a number, so such replies are dropped like
        // any non-200 status.
        if (response.optInt("status") != 200) {
            return
        }

        val info = response.optJSONObject("response")
        if (info == null) {
            MRGSLog.d("$TAG trackPurchase failed, cause: response is null.")
            return
        }
        // Exceptions from building the PaymentCheck or from trackPurchase end up in this catch;
        // trackSubscription catches its own per product.
        try {
            val paymentCheck = PaymentCheck(info)
            if (!paymentCheck.shouldSendToAppsflyer) {
                MRGSLog.d("$TAG Purchase won't be reported to AppsFlyer from client. It's reported via S2S.")
                return
            } else if (!paymentCheck.isFirstClientValidation()) {
                MRGSLog.d("$TAG trackPurchase was sent before: $paymentCheck")
                return
            }

            MRGSLog.d("$TAG trackPurchase: $paymentCheck")
            if (paymentCheck.isSubscription) {
                trackSubscription(paymentCheck)
            } else {
                trackPurchase(paymentCheck)
            }
        } catch (e: Exception) {
            MRGSLog.error("$TAG trackPurchase failed, cause: ${e.message}", e)
        }
    }

    private fun trackSubscription(paymentCheck: PaymentCheck) {
        // If the analytics singleton is not the internal implementation, nothing is tracked and
        // nothing is logged.
        val analytics = MRGSAnalytics.getInstance() as? AnalyticsImpl ?: return
        val products = paymentCheck.products
        val transactionId = paymentCheck.transactionId

        products.forEach {
            // Catching per product keeps one failed event from stopping the remaining products.
            try {
                if (paymentCheck.isTrialPeriod) {
                    val event = TrialEvent.newEvent(billingName, transactionId, it)
                    analytics.trackTrial(event)
                } else {
                    // Any status other than OK still sends an event, marked unsuccessful.
                    val success = paymentCheck.paymentStatus == PaymentCheck.PaymentStatus.OK
                    val test = paymentCheck.isTestPurchase
                    val event = SubscriptionEvent.newEvent(billingName, transactionId, it, success, test)
                    analytics.trackSubscription(event)
                }
            } catch (e: Exception) {
                MRGSLog.d("$TAG trackSubscription failed: $e")
            }
        }
    }

    private fun trackPurchase(paymentCheck: PaymentCheck) {
        val analytics = MRGSAnalytics.getInstance() as? AnalyticsImpl ?: return
        val products = paymentCheck.products
        val transactionId = paymentCheck.transactionId

        // With no catch per product, an exception stops the remaining products and is logged by
        // uploadFinished.
        products.forEach {
            val sku = it.productId
            val currency = it.currency
            val quantity = it.quantity
            // A test product priced 4.99 is tracked with 0.0, while its currency and quantity pass
            // through unchanged.
            val price = if (paymentCheck.isTestPurchase) 0.0 else it.price
            analytics.trackPurchase(sku, transactionId, currency, quantity, price)
        }
    }

    companion object {
        private const val TAG = "MRGSAnalytics"
    }
}
