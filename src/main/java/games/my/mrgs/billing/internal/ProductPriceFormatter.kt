/*
 * Builds a display price from a ProductDetail by appending the currency symbol to a numeric price
 * string.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo

import com.gaa.sdk.iap.ProductDetail

import games.my.mrgs.MRGSLog

import java.util.Currency

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun ProductDetail.toLocalizedPrice(): String {
    // A price that does not parse as a number is returned unchanged, and so is the raw price when
    // the currency code is rejected below.
    if (price.toDoubleOrNull() == null) {
        return price
    }
    return try {
        val currency = Currency.getInstance(priceCurrencyCode)
        "$price ${currency.symbol}"
    } catch (e: Exception) {
        MRGSLog.error("ProductDetail#getLocalizedPrice failed: ${e.message}", e)
        price
    }
}
