/*
 * Adapts a ProductDetail into a BillingProduct. The init block copies the id, title, localized
 * price, micros, currency and raw JSON into the base properties once. The extra getters read the
 * wrapped detail again on every access.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.billing.BillingProduct

// Implementation of product for gaa

class OneStoreProduct(
    private val productDetail: ProductDetail,
    productType: String
) : BillingProduct() {

    init {
        sku = productDetail.productId
        title = productDetail.title
        price = productDetail.toLocalizedPrice()

        originalPriceMicros = productDetail.priceAmountMicros
        priceMicros = originalPriceMicros
        currency = productDetail.priceCurrencyCode

        rawPurchaseInfo = productDetail.originalJson
        // type takes the productType constructor argument, which can differ from the productType
        // property below, since that property returns productDetail.type.
        type = productType
    }

    val freeTrialPeriod: String
        get() = productDetail.freeTrialPeriod
    val productType: String
        get() = productDetail.type
    val originalJson: String
        get() = productDetail.originalJson
    val paymentGracePeriod: String
        get() = productDetail.paymentGracePeriod
    val promotionPrice: String
        get() = productDetail.promotionPrice
    val promotionPriceMicros: String
        get() = productDetail.promotionPriceMicros
    val promotionUsePeriod: String
        get() = productDetail.promotionUsePeriod
    val subscriptionPeriod: String
        get() = productDetail.subscriptionPeriod
}
