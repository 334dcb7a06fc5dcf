/*
 * Exposes a Samsung IAP PurchaseVo through BaseTransaction by reading its fields directly. The
 * receipt is the payment id, the purchase token is the pass-through parameter and the extra data
 * is the verify URL.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class SamsungTransaction(private val purchase: PurchaseVo) : BaseTransaction() {

    override fun getId(): String {
        return purchase.itemId
    }

    override fun getProductId(): String {
        // Delegates to getPurchaseId, so both return the same value.
        return getPurchaseId()
    }

    override fun getReceipt(): String {
        return purchase.paymentId
    }

    override fun getPurchaseId(): String {
        return purchase.purchaseId
    }

    override fun isValid(): Boolean {
        return purchase.isConsumable
    }

    override fun getExtraData(): String {
        return purchase.verifyUrl
    }

    override fun getPurchaseToken(): String? {
        return purchase.passThroughParam
    }

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase)"
    }
}
