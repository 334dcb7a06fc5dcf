/*
 * Reads price data for a subscription offer from its first pricing phase only. Each call needs a
 * non-empty phase list, because an empty one throws.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails

internal fun ProductDetails.SubscriptionOfferDetails.getPriceCurrencyCode(): String {
    return pricingPhases.pricingPhaseList[0].priceCurrencyCode
}

internal fun ProductDetails.SubscriptionOfferDetails.getPriceMicros(): String {
    return pricingPhases.pricingPhaseList[0].priceAmountMicros.toString()
}

internal fun ProductDetails.SubscriptionOfferDetails.getFormattedPrice(): String {
    return pricingPhases.pricingPhaseList[0].formattedPrice
}
