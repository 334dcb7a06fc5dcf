/*
 * Adapts a Samsung ProductVo to BaseBillingProduct by reading each field from the wrapped product
 * on demand.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import kotlin.math.roundToLong

@RestrictTo
internal class SamsungProduct(private val product: ProductVo) :
    BaseBillingProduct() {

    override fun getPrice() : String = product.itemPriceString

    /**
     * Scales the price to micros and rounds, so 0.99 becomes 990000 even if the multiplication
     * lands just below it.
     */
    override fun getPriceMicros() = (product.itemPrice * 1000_000).roundToLong().toString()

    override fun getCurrency(): String = product.currencyCode

    override fun getSku(): String = product.itemId

    override fun getDescription(): String = product.itemDesc

    override fun getTitle(): String = product.itemName

    override fun getType(): String {
        // Subscription is checked first, so a subscription product never reports consumable.
        return if (product.type == "subscription") {
            ProductType.SUBSCRIPTION.typeName
        } else if (product.isConsumable) {
            ProductType.CONSUMABLE.typeName
        } else {
            ProductType.NON_CONSUMABLE.typeName
        }
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=${product.dump()})"
    }
}
