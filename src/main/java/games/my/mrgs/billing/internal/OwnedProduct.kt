/*
 * Exposes a Samsung OwnedProductVo through the BaseTransaction getters, mapping item id to product
 * id and payment id to order id.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo

@RestrictTo
internal class OwnedProduct(
    private val purchase: OwnedProductVo
) : BaseTransaction() {

    override fun getProductId(): String = purchase.itemId

    override fun getPassThroughParam(): String? = purchase.passThroughParam

    override fun getOrderId(): String = purchase.paymentId

    override fun getPurchaseId(): String = purchase.purchaseId

    // The purchase id serves as the receipt
    override fun getReceipt(): String = getPurchaseId()

    /**
     * Validity is just the consumable flag, so a non-consumable owned item reports false.
     */
    override fun isValid(): Boolean = purchase.isConsumable

    override fun toString(): String {
        return "MRGSBillingTransaction(purchase=$purchase)"
    }
}
