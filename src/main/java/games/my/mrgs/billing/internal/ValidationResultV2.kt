/*
 * Reads fields from a purchase validation JSON that comes in two shapes. One is flat, with keys
 * such as sq, transactionId and paymentAmount at the top level. The other is nested under a
 * response object that holds a products array. Each getter checks the flat key first and falls
 * back to the nested one, defaulting to empty, zero or false. The secondary constructor wraps a
 * stored record's validationResult and marks isCache true.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.TESTS)
class ValidationResultV2(
    val originalJson: JSONObject,
    val isCache: Boolean = false
) {
    constructor(record: PurchaseRecord) : this(record.validationResult, true)

    val productId: String
        get() = if (originalJson.has("sq")) {
            originalJson.optString("sq", "")
        } else {
            // Without sq, this is the first product's productId, or an empty string when there are
            // no products.
            productIds.firstOrNull().orEmpty()
        }

    val productIds: List<String>
        get() = if (originalJson.has("sq")) {
            listOf(originalJson.optString("sq", ""))
        } else {
            products.map { it.optString("productId") }
        }

    val transactionId: String
        get() = if (originalJson.has("transactionId")) {
            originalJson.optString("transactionId", "")
        } else {
            originalJson.optJSONObject("response")?.optString("transactionId", "").orEmpty()
        }

    val usd: Double
        get() = if (originalJson.has("paymentAmount")) {
            originalJson.optDouble("paymentAmount", 0.0)
        } else {
            // The nested shape sums over all products: amounts of 0.99 and 1.99 give about 2.98,
            // and no products give 0.0.
            products.sumOf { it.optDouble("paymentAmount", 0.0) }
        }

    val expiryTime: Long
        get() = if (originalJson.has("expiresDate")) {
            originalJson.optLong("expiresDate")
        } else {
            originalJson.optJSONObject("response")?.optLong("expiresDate") ?: 0L
        }

    val developerPayload: String?
        get() = originalJson.optJSONObject("response")?.optString("developerPayload")

    val isIntroductoryPeriod: Boolean
        get() = if (originalJson.has("isInIntroOfferPeriod")) {
            originalJson.optBoolean("isInIntroOfferPeriod")
        } else {
            originalJson.optJSONObject("response")?.optBoolean("isInIntroOfferPeriod") ?: false
        }

    val isSandbox: Boolean
        get() = if (originalJson.has("isTestPurchase")) {
            // The flat key is read as an int, where only 1 means sandbox, while the nested key is
            // read as a boolean.
            originalJson.optInt("isTestPurchase", 0) == 1
        } else {
            originalJson.optJSONObject("response")?.optBoolean("isTestPurchase") ?: false
        }

    val isSuccessful: Boolean
        get() = !originalJson.has("error") && !originalJson.has("errorText")

    val message: String
        get() = when {
            originalJson.has("error") -> originalJson.optString("error")
            originalJson.has("errorText") -> originalJson.optString("errorText")
            else -> ""
        }

    val isTrialPeriod: Boolean
        get() = if (originalJson.has("isTrialPeriod")) {
            originalJson.optBoolean("isTrialPeriod")
        } else {
            originalJson.optJSONObject("response")?.optBoolean("isTrialPeriod") ?: false
        }

    private val products: List<JSONObject>
        get() = mutableListOf<JSONObject>().also {
            originalJson.optJSONObject("response")?.optJSONArray("products")?.let { jsonArray ->
                for (i in 0 until jsonArray.length()) {
                    jsonArray.optJSONObject(i)?.let { iterate ->
                        it.add(iterate)
                    }
                }
            }
        }

    override fun toString(): String {
        return "ValidationResult(originalJson=$originalJson, isCache=$isCache)"
    }
}
