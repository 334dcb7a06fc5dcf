/*
 * Receives transfer results and reports the purchased products to Firebase analytics on a client's
 * first validation. uploadFinished parses its url argument as JSON and requires a status of 200.
 * It wraps the response object in PaymentCheck and forwards it to trackPurchase only when
 * isFirstClientValidation is true. Failed uploads are ignored.
 */
package games.my.mrgs.firebase.internal

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.firebase.MRGSFirebaseAnalytics
import games.my.mrgs.internal.MRGSTransferManager
import org.json.JSONObject

@RestrictTo(LIBRARY)
class PaymentCheckHandler : MRGSTransferManager.MRGSTransferManagerDelegate {

    override fun uploadFinished(url: String?, response: MRGSMap?) {
        if (url == null) {
            return
        }
        // Input that cannot be parsed is logged and ends processing without throwing.
        val root = try {
            JSONObject(url)
        } catch (exception: Exception) {
            MRGSLog.d("MRGSFirebase - payment handler error: $exception")
            null
        }

        if (root == null) {
            return
        }

        if (root.optInt("status") != 200) {
            return
        }

        // The catch also covers failures raised while tracking, so no exception leaves this
        // callback. The return inside the inline let exits uploadFinished.
        root.optJSONObject("response")?.let {
            try {
                val paymentCheck = PaymentCheck(it)
                if (!paymentCheck.isFirstClientValidation()) {
                    MRGSLog.d("MRGSFirebase trackPurchase was sent before: $paymentCheck")
                    return
                }
                MRGSLog.d("MRGSFirebase trackPurchase: $paymentCheck")
                trackPurchase(paymentCheck)
            } catch (exception: Exception) {
                MRGSLog.error("MRGSFirebase trackPurchase failed, cause: ${exception.message}", exception)
            }
        }
    }

    override fun uploadFailed(url: MRGSMap?, response: String?, error: MRGSMap?) {}

    /**
     * Does nothing unless the analytics singleton is a FirebaseAnalyticsImpl. Each product becomes
     * its own trackPurchase call, and every call shares the check's first-payment and test flags.
     */
    private fun trackPurchase(paymentCheck: PaymentCheck) {
        (MRGSFirebaseAnalytics.getInstance() as? FirebaseAnalyticsImpl)?.let { firebase ->
            val products = paymentCheck.products
            for (product in products) {
                val productId = product.productId
                val currency = product.currency
                val quantity = product.quantity
                val price = product.price
                // Test purchases report an amount of 0.0 but still pass the real price.
                val amount = if (paymentCheck.isTestPurchase) 0.0 else product.paymentAmount
                val isFirstTimePaymentUser = paymentCheck.isFirstPaymentUser
                val isTestPurchase = paymentCheck.isTestPurchase
                firebase.trackPurchase(productId, price, currency, amount, quantity, isFirstTimePaymentUser, isTestPurchase)
            }
        }
    }
}
