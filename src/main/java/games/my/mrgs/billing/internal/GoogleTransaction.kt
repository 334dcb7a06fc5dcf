/*
 * Exposes a Google Play Purchase through the Transaction interface, mostly by reading its fields
 * directly, and adds a developer payload supplied by the caller. Status folds the purchase state
 * into three values, and the receipt uses the order id when one is present.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.android.billingclient.api.Purchase

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GoogleTransaction(private val purchase: Purchase, private val developerPayload: String?) : Transaction() {

    override fun getErrorCode(): Int {
        return purchase.purchaseState
    }

    override fun getId(): String {
        // Requires at least one SKU on the purchase, since an empty list throws here.
        return purchase.skus[0]
    }

    override fun getOrderId(): String {
        return purchase.signature
    }

    override fun getProductId(): String {
        return purchase.getOriginalJson()
    }

    override fun getPurchaseTime(): Long {
        return purchase.purchaseTime
    }

    override fun getQuantity(): Int {
        return purchase.quantity
    }

    override fun getStatus(): TransactionStatus {
        // Any state other than PURCHASED or PENDING, including UNSPECIFIED_STATE, maps to FAILED.
        return when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
            Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
            else -> TransactionStatus.FAILED
        }
    }

    override fun getPurchaseToken2(): String? {
        return developerPayload
    }

    override fun getReceipt(): String {
        var purchaseToken = purchase.orderId

        // A null or empty order id falls back to the purchase token, so the receipt is the order
        // id when set and the token otherwise.
        if (purchaseToken.isNullOrEmpty())
            purchaseToken = purchase.purchaseToken

        return purchaseToken
    }

    fun getProducts(): List<String> {
        return purchase.products
    }

    fun getPurchaseToken4(): String {
        return purchase.purchaseToken
    }

    val isAcknowledged: Boolean
        get() = purchase.isAcknowledged

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase, developerPayload=$developerPayload)"
    }
}
