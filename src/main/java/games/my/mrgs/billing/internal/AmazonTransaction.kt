/*
 * Wraps an Amazon Receipt, the user data and an optional developer payload as a Transaction,
 * mapping each Transaction getter to one receipt field.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class AmazonTransaction(
    receipt: Receipt,
    private val userData: UserData,
    private val developerPayload: String?,
) : Transaction() {

    private val amazonReceipt: Receipt = receipt

    val userId2: String
        get() = userData.userId

    /**
     * Returns the payload given to the constructor, which may be null.
     */
    override fun getPurchaseToken2(): String? {
        return developerPayload
    }

    override fun getId(): String {
        return amazonReceipt.sku
    }

    override fun getReceipt(): String {
        return amazonReceipt.receiptId
    }

    override fun getProductId(): String {
        // Returns the whole receipt serialized as JSON text rather than the sku, which comes from
        // getId.
        return amazonReceipt.toJSON().toString()
    }

    override fun toString(): String {
        return "MRGSBillingTransaction(receipt=$amazonReceipt, userData=$userData, developerPayload=$developerPayload)"
    }
}
