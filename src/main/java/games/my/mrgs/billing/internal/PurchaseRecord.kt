/*
 * Holds the validation result for one transaction and user. It converts to and from a JSONObject
 * using the same four keys, so toJson output can be read back by the JSON constructor.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGS
import org.json.JSONException
import org.json.JSONObject

@RestrictTo
class PurchaseRecord @JvmOverloads internal constructor(
    val transactionId: String,
    val userId: String,
    val validationResult: JSONObject,
    val timestamp: Long = MRGS.timeUnix().toLong()
) {
    /**
     * A missing key makes the org.json getters throw JSONException.
     */
    constructor(jsonObject: JSONObject) : this(
        transactionId = jsonObject.getString("transactionId"),
        userId = jsonObject.getString("userId"),
        timestamp = jsonObject.getLong("timestamp"),
        validationResult = jsonObject.getJSONObject("validationResult")
    )

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("transactionId", transactionId)
        jsonObject.put("userId", userId)
        jsonObject.put("timestamp", timestamp)
        jsonObject.put("validationResult", validationResult)
        return jsonObject
    }

    /**
     * Equality and hashCode use only transactionId and userId, so records that differ only in
     * timestamp or validationResult count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else other != null && PurchaseRecord::class == other::class &&
                transactionId == (other as PurchaseRecord).transactionId && userId == other.userId
    }

    override fun hashCode(): Int {
        return transactionId.hashCode() * 31 + userId.hashCode()
    }
}
