/*
 * Adapts a Huawei IAP ProductInfo to a billing product by copying its text fields and turning
 * micro-unit prices into decimal strings. The product type is derived from the price type.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ProductInfo

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class HuaweiBillingProduct(private val productInfo: ProductInfo) : BaseBillingProduct() {

    override fun getCurrency(): String {
        return productInfo.currency
    }

    override fun getDescription(): String {
        return productInfo.productDesc
    }

    override fun getOriginalPrice(): String {
        return productInfo.originalLocalPrice
    }

    override fun getOriginalPriceMicros(): String {
        // When originalMicroPrice is zero or negative, the current micro price is returned
        // instead; for example, originalMicroPrice 0 with microsPrice 1990000 returns "1990000",
        // while 2990000 and 1990000 return "2990000".
        return if (productInfo.originalMicroPrice > 0) productInfo.originalMicroPrice.toString() else productInfo.microsPrice.toString()
    }

    override fun getPrice(): String {
        return productInfo.price
    }

    override fun getPriceMicros(): String {
        return productInfo.microsPrice.toString()
    }

    override fun getSku(): String {
        return productInfo.productId
    }

    override fun getTitle(): String {
        return productInfo.productName
    }

    override fun getType(): String {
        return when (productInfo.priceType) {
            IapClient.PriceType.IN_APP_CONSUMABLE -> ProductType.CONSUMABLE.typeName
            IapClient.PriceType.IN_APP_NONCONSUMABLE -> ProductType.NON_CONSUMABLE.typeName
            IapClient.PriceType.IN_APP_SUBSCRIPTION -> ProductType.SUBSCRIPTION.typeName
            else -> ProductType.CONSUMABLE.typeName
        }
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$productInfo)"
    }
}
