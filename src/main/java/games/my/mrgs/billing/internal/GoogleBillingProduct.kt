/*
 * Wraps a Google Play ProductDetails as a billing product and reports the requested product type
 * unchanged. Price, currency and micros come from the one-time purchase offer when the product has
 * one. Otherwise they come from the default subscription offer, read through the
 * first-pricing-phase helpers. The offer token used for a purchase prefers a trial offer and falls
 * back to that same default offer, and both choices are cached in fields after the first lookup.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.android.billingclient.api.ProductDetails
import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class GoogleBillingProduct(private val originalProduct: ProductDetails, private val productType: String) : BaseBillingProduct() {

    /**
     * Cached first offer whose offerId is null; it is set only once such an offer is found, so a
     * product without one rescans the list on every call.
     */
    private var defaultOffer: ProductDetails.SubscriptionOfferDetails? = null
    private var trialOffer: ProductDetails.SubscriptionOfferDetails? = null
    /**
     * Flips to true on the first trial lookup, so the offer list is scanned for a trial at most
     * once.
     */
    private val trialChecked = AtomicBoolean(false)

    private fun selectDefaultOffer(): ProductDetails.SubscriptionOfferDetails? {
        defaultOffer?.let { return it }

        val offers = originalProduct.subscriptionOfferDetails ?: return null
        if (offers.isEmpty()) return null

        for (offer in offers) {
            if (offer.offerId == null) {
                defaultOffer = offer
                break
            }
        }

        return defaultOffer
    }

    private fun selectTrialOffer(): ProductDetails.SubscriptionOfferDetails? {
        if (trialChecked.compareAndSet(false, true)) {
            val offers = originalProduct.subscriptionOfferDetails

            if (offers != null) {
                for (offer in offers) {
                    // Matches only these two exact offer ids, and the first match in list order
                    // wins.
                    if (offer.offerId == "free" || offer.offerId == "3daystrial") {
                        trialOffer = offer
                        break
                    }
                }
            }
        }

        // Example: offers [base (null id), "free"] yield "free"; offers [base, "promo"] yield base
        // through the default selection.
        return trialOffer ?: selectDefaultOffer()
    }

    fun getProductDetails(): ProductDetails {
        return originalProduct
    }

    fun getOfferToken(): String? {
        // One-time products have no offer token, so any one-time details return null here.
        originalProduct.oneTimePurchaseOfferDetails?.let { return null }
        val offerDetails = selectTrialOffer() ?: return null

        return offerDetails.offerToken
    }

    override fun getCurrency(): String {
        originalProduct.oneTimePurchaseOfferDetails?.let { return it.priceCurrencyCode }

        return selectDefaultOffer()?.getPriceCurrencyCode()
            ?: ""
    }

    override fun getDescription(): String {
        return originalProduct.description
    }

    override fun getOriginalPrice(): String {
        return price
    }

    override fun getOriginalPriceMicros(): String {
        return priceMicros
    }

    override fun getPrice(): String {
        originalProduct.oneTimePurchaseOfferDetails?.let { return it.formattedPrice }

        return selectDefaultOffer()?.getFormattedPrice()
            ?: ""
    }

    override fun getPriceMicros(): String {
        originalProduct.oneTimePurchaseOfferDetails?.let { return it.priceAmountMicros.toString() }

        // Micros come back as a decimal string, so 990000 becomes "990000"; with no usable offer
        // the result is an empty string.
        return selectDefaultOffer()?.getPriceMicros()
            ?: ""
    }

    override fun getSku(): String {
        return originalProduct.productId
    }

    override fun getTitle(): String {
        return originalProduct.title
    }

    override fun getType(): String {
        return productType
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$originalProduct, productType=$productType)"
    }
}
