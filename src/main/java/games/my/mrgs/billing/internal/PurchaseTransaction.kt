/*
 * Adapts a Purchase2 to the Transaction type, mapping each getter to one purchase field and adding
 * currency, price and token properties of its own.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo

/**
 * Implementation of [Transaction] backed by a [Purchase2].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class PurchaseTransaction(
    private val purchase: Purchase2
) : Transaction() {

    val currency2: String
        get() = purchase.currency

    val price2: String
        get() = purchase.price

    val purchaseToken3: String
        get() = purchase.purchaseToken

    override fun getId(): String {
        return purchase.sku
    }

    override fun getProductId(): String {
        // Returns the original purchase rendered as text rather than the sku, which getId returns.
        return purchase.getOriginalPurchase().toString()
    }

    override fun getReceipt(): String {
        return purchase.paymentId
    }

    override fun getPurchaseToken2(): String? { // developerPayload
        return purchase.getDeveloperPayload()
    }

    override fun getOrderId(): String {
        return purchase.getSignedRequest()
    }

    /**
     * Validity here is just the purchase's consumed flag.
     */
    fun isValid(): Boolean = purchase.isConsumed

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase)"
    }
}
