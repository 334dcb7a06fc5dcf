/*
 * Reads a payment validation response held as JSON for analytics: the first-payment and test
 * flags, the purchased products, and whether this is the client's first validation. The products
 * list is rebuilt from the JSON array on every access.
 */
package games.my.mrgs.firebase.internal

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY
import games.my.mrgs.MRGSLog
import org.json.JSONException
import org.json.JSONObject

@RestrictTo(LIBRARY)
class PaymentCheck(private val json: JSONObject) {

    internal enum class PaymentStatus(val code: Int) {
        UNKNOWN(-1), OK(0), ALREADY_EXIST(1), EXIST_AND_CLOSED(2)
    }

    val isFirstPaymentUser: Boolean = json.optBoolean("isFirstPaymentUser", false)
    val isTestPurchase: Boolean = json.optBoolean("isTestPurchase", false)

    val products: List<Product>
        get() {
            val result = mutableListOf<Product>()
            if (json.has("products")) {
                // An entry that is not an object or lacks a required field throws inside Product
                // and is logged and skipped, so the other products are kept.
                json.optJSONArray("products")?.let { productsArray ->
                    for (i in 0 until productsArray.length()) {
                        try {
                            result.add(Product(productsArray.optJSONObject(i)))
                        } catch (exception: Exception) {
                            MRGSLog.d("MRGSFirebase error: $exception")
                        }
                    }
                }
            }
            return result
        }

    fun isFirstClientValidation(): Boolean {
        val status = json.optInt("status", PaymentStatus.UNKNOWN.code)
        // Example: a missing status gives -1, so false; status 0 with no flag gives true and
        // status 1 gives false; with the flag present and status at least 0, the flag decides.
        if (status < 0) {
            return false
        }
        return if (json.has("isFirstClientValidation")) {
            json.optBoolean("isFirstClientValidation", false)
        } else {
            status == PaymentStatus.OK.code
        }
    }

    override fun toString(): String {
        return json.toString()
    }

    /**
     * productId, price, currency and paymentAmount are required and throw JSONException when
     * absent; quantity defaults to 1.
     */
    class Product @Throws(JSONException::class) constructor(json: JSONObject) {
        val productId: String = json.getString("productId")
        val price: Double = json.getDouble("price")
        val currency: String = json.getString("currency")
        val paymentAmount: Double = json.getDouble("paymentAmount")
        val quantity: Int = json.optInt("quantity", 1)
    }
}
