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

    /**
     * Fields below map Amazon receipt values onto the names Transaction expects; the names do not
     * match their sources.
     */
    private val amazonReceipt: Receipt = receipt

    val userId2: String
        get() = userData.userId

    override val purchaseToken2: String?
        get() = developerPayload

    override val id: String
        get() = amazonReceipt.sku

    override val receipt: String
        get() = amazonReceipt.receiptId

    /**
     * Serializes the full receipt to JSON on every access.
     */
    override val productId: String
        get() = amazonReceipt.toJSON().toString()

    override fun toString(): String {
        return "MRGSBillingTransaction(receipt=$amazonReceipt, userData=$userData, developerPayload=$developerPayload)"
    }
}
