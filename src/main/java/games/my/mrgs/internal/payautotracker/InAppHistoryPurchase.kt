/*
 * Wraps a billing PurchaseHistoryRecord with its product type so it can be compared, kept in sets
 * and saved as JSON. One constructor takes a live record; the other rebuilds one from the JSON
 * that toJson writes, keyed by jsonOriginalPurchaseInfo, purchaseSignature and type. Equality is
 * based on product ids, purchase token, purchase time and signature, so the type plays no part.
 */
package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.PurchaseHistoryRecord
import org.json.JSONException
import org.json.JSONObject

internal class InAppHistoryPurchase {

    private val type: String
    private val record: PurchaseHistoryRecord

    constructor(record: PurchaseHistoryRecord, type: String) {
        this.record = record
        this.type = type
    }

    /**
     * Throws JSONException when any of the three keys is missing, letting the caller skip just
     * that entry.
     */
    @Throws(JSONException::class)
    constructor(historyPurchaseString: String) {
        val historyPurchaseObject = JSONObject(historyPurchaseString)
        this.type = historyPurchaseObject.getString("type")
        this.record = PurchaseHistoryRecord(
            historyPurchaseObject.getString("jsonOriginalPurchaseInfo"),
            historyPurchaseObject.getString("purchaseSignature")
        )
    }

    /**
     * Read from the record on each access; both equality and the same-product filtering in the
     * billing wrapper use it.
     */
    val productIds: List<String> get() {
        return record.products
    }

    fun getPurchaseToken(): String {
        return record.purchaseToken
    }

    fun getPurchaseTime(): Long {
        return record.purchaseTime
    }

    fun getSignature(): String {
        return record.signature
    }

    fun getDeveloperPayload(): String {
        return record.developerPayload
    }

    fun getPurchaseType(): String {
        return this.type
    }

    fun getOriginalJson(): String {
        return record.originalJson
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val purchaseJson = JSONObject()
        purchaseJson.put("jsonOriginalPurchaseInfo", getOriginalJson())
        purchaseJson.put("purchaseSignature", getSignature())
        purchaseJson.put("type", type)

        return purchaseJson
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InAppHistoryPurchase

        // Product ids are checked with containsAll from this side only; the wrapper adds a size
        // check where it needs an exact match.
        return productIds.containsAll(other.productIds)
                && getPurchaseToken() == other.getPurchaseToken()
                && getPurchaseTime() == other.getPurchaseTime()
                && getSignature() == other.getSignature()
    }

    override fun hashCode(): Int {
        // Hashes one list of the product ids followed by token, time and signature, matching the
        // fields that equals compares.
        return productIds.plus(getPurchaseToken()).plus(getPurchaseTime()).plus(
            getSignature()
        ).hashCode()
    }

    companion object
}
