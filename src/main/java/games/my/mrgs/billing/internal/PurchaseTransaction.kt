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

    /**
     * As in AmazonTransaction, property names differ from the Purchase2 fields they read.
     */
    override val id: String
        get() = purchase.sku

    /**
     * Returns the whole original purchase as text, not a product id.
     */
    override val productId: String
        get() = purchase.getOriginalPurchase().toString()

    override val receipt: String
        get() = purchase.paymentId

    override val purchaseToken2: String? // developerPayload
        get() = purchase.getDeveloperPayload()

    /**
     * Carries the signed request so it can be verified later.
     */
    override val orderId: String
        get() = purchase.getSignedRequest()

    /**
     * Valid here means the purchase is already consumed.
     */
    fun isValid(): Boolean = purchase.isConsumed

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase)"
    }
}
