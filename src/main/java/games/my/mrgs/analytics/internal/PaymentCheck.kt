/*
 * Parses a JSON payment-validation result into a transaction id, purchase flags, a status and a
 * product list. Construction fails if "transactionId" is missing or empty. The other scalar fields
 * are read once at construction. `products` and `paymentStatus` are re-read from the JSON on every
 * access.
 */
package games.my.mrgs.analytics.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import org.json.JSONException
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Suppress("unused")
internal class PaymentCheck @Throws(JSONException::class) constructor(private val json: JSONObject) {

    val transactionId: String
    val isTrialPeriod: Boolean
    val isTestPurchase: Boolean
    val isSubscription: Boolean

    val products: List<Product>
        get() {
            val result: MutableList<Product> = ArrayList()
            // Each access builds a new list. An entry throws, and is then logged and skipped, when
            // it is not an object or lacks productId, price or currency.
            if (json.has("products")) {
                val array = json.optJSONArray("products")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        try {
                            result.add(Product(array.optJSONObject(i)))
                        } catch (e: Exception) {
                            MRGSLog.d("MRGSAppsflyer error: $e")
                        }
                    }
                }
            }
            return result
        }

    val paymentStatus: PaymentStatus
        get() {
            val code = json.optInt("status", -1)
            // A missing status or an unlisted code maps to UNKNOWN; for example, status 5 gives
            // UNKNOWN.
            return PaymentStatus.values().find { it.code == code } ?: PaymentStatus.UNKNOWN
        }

    fun isFirstClientValidation(): Boolean {
        val code = json.optInt("status", PaymentStatus.UNKNOWN.code)
        // A missing status reads as -1, so the result is false.
        if (code < 0) {
            return false
        }

        // An explicit flag wins. Otherwise only status 0 counts: {"status":0} gives true,
        // {"status":1} gives false.
        return if (json.has("isFirstClientValidation")) {
            json.optBoolean("isFirstClientValidation", false)
        } else {
            code == PaymentStatus.OK.code
        }
    }

    val shouldSendToAppsflyer: Boolean

    init {
        // getString throws JSONException when the key is absent, and require throws
        // IllegalArgumentException when the value is empty.
        val transactionId = json.getString("transactionId")
        require(!transactionId.isNullOrEmpty()) { "transactionId cannot be null or empty" }
        this.transactionId = transactionId
        isTrialPeriod = json.optBoolean("isTrialPeriod")
        isTestPurchase = json.optBoolean("isTestPurchase")
        isSubscription = json.optBoolean("isSubscription")
        // Unlike the other flags, this one defaults to true when "sendToAf" is absent.
        shouldSendToAppsflyer = json.optBoolean("sendToAf", true)
    }

    override fun toString(): String {
        return json.toString()
    }

    enum class PaymentStatus(val code: Int) {
        UNKNOWN(-1), OK(0), ALREADY_EXIST(1), EXIST_AND_CLOSED(2);
    }

    class Product @Throws(JSONException::class) constructor(json: JSONObject) {

        val productId: String = json.getString("productId")
        val price: Double = json.getDouble("price")
        val currency: String = json.getString("currency")
        /**
         * Defaults to 1 when "quantity" is absent.
         */
        val quantity: Int = json.optInt("quantity", 1)

    }
}
