/*
 * Adapts an Amazon in-app purchase Product to BaseBillingProduct, passing title, description, SKU
 * and price straight through and mapping the Amazon product type onto the library's type names.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.amazon.device.iap.model.Product

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class AmazonBillingProduct(private val product: Product) : BaseBillingProduct() {
    override fun getTitle(): String {
        return product.title
    }

    override fun getDescription(): String {
        return product.description
    }

    override fun getType(): String {
        // The !! throws if Amazon reports no product type, and ENTITLED items are reported as
        // NON_CONSUMABLE.
        return when (product.productType!!) {
            com.amazon.device.iap.model.ProductType.SUBSCRIPTION -> ProductType.SUBSCRIPTION.typeName
            com.amazon.device.iap.model.ProductType.ENTITLED -> ProductType.NON_CONSUMABLE.typeName
            com.amazon.device.iap.model.ProductType.CONSUMABLE -> ProductType.CONSUMABLE.typeName
        }
    }

    override fun getSku(): String {
        return product.sku
    }

    override fun getPrice(): String {
        return product.price
    }

    override fun getCurrency(): String {
        // No separate currency or micro-amount is supplied, so callers get empty strings for both
        // this and getPriceMicros.
        return ""
    }

    override fun getPriceMicros(): String {
        return ""
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$product)"
    }
}
