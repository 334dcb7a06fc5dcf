package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.amazon.device.iap.model.Product

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class AmazonBillingProduct(private val product: Product) : BaseBillingProduct() {
    override val title: String
        get() = product.title

    override val description: String
        get() = product.description

    override val type: String
        get() = when (product.productType!!) {
            com.amazon.device.iap.model.ProductType.SUBSCRIPTION -> ProductType.SUBSCRIPTION.typeName
            com.amazon.device.iap.model.ProductType.ENTITLED -> ProductType.NON_CONSUMABLE.typeName
            com.amazon.device.iap.model.ProductType.CONSUMABLE -> ProductType.CONSUMABLE.typeName
        }

    override val sku: String
        get() = product.sku

    override val price: String
        get() = product.price

    /**
     * No separate currency or micro-unit price is provided here, so both are empty strings; price
     * stays the formatted string from the product.
     */
    override val currency: String
        get() = ""

    override val priceMicros: String
        get() = ""

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$product)"
    }
}
