/*
 * Wraps a Huawei PurchaseResultInfo as a Transaction, parsing its purchase data string into
 * InAppPurchaseData once at construction. Every getter then reads either that parsed object or the
 * raw result. Several getters return the same field under different names, such as the product id
 * and the order id.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.PurchaseResultInfo
import org.json.JSONException

@RestrictTo
internal class PurchaseTransaction2 @Throws(JSONException::class) constructor(
    private val purchaseResult: PurchaseResultInfo
) : Transaction() {

    /**
     * Parsing happens here, so malformed purchase data makes the constructor throw JSONException.
     */
    private val purchaseData = InAppPurchaseData(purchaseResult.inAppPurchaseData)

    /**
     * The error code is the raw purchase state, the same value that getStatus maps.
     */
    override fun getErrorCode() = purchaseData.purchaseState

    override fun getId(): String = purchaseData.productId

    fun getSku(): String = purchaseData.productId

    override fun getOrderId(): String = purchaseData.orderID

    fun getTransactionId(): String = purchaseData.orderID

    override fun getProductId(): String = purchaseData.productId

    override fun getPurchaseTime() = purchaseData.purchaseTime

    fun getSignature(): String = purchaseResult.inAppDataSignature

    fun getDeveloperPayload(): String? = purchaseData.developerPayload

    /**
     * The receipt is the unparsed purchase data string, which pairs with the signature from
     * getSignature.
     */
    override fun getReceipt(): String = purchaseResult.inAppPurchaseData

    // Raw purchase states: 0 is purchased, 3 and Int.MIN_VALUE count as pending, anything else failed
    override fun getStatus() = when (purchaseData.purchaseState) {
        Int.MIN_VALUE -> TransactionStatus.PENDING
        0 -> TransactionStatus.PURCHASED
        3 -> TransactionStatus.PENDING
        else -> TransactionStatus.FAILED
    }

    fun getPurchaseState() = purchaseData.purchaseState

    fun getPurchaseToken(): String = purchaseData.purchaseToken

    fun getPurchaseResultInfo() = purchaseResult

    override fun toString(): String {
        return "MRGSBillingTransaction(resultInfo=$purchaseResult, purchaseData=$purchaseData)"
    }
}
