/*
 * Shared base for billing products that reports empty strings for all introductory and original
 * price data and bases identity on the sku alone.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBillingProduct

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal abstract class BaseBillingProduct : MRGSBillingProduct {

    override fun getIntroductoryPeriod(): String = ""
    override fun getIntroductoryPrice(): String = ""
    override fun getIntroductoryPriceCycles(): String = ""
    override fun getIntroductoryPriceMicros(): String = ""
    override fun getOriginalPrice(): String = ""
    override fun getOriginalPriceMicros(): String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Products of different runtime classes never compare equal, even when they have the same
        // sku.
        if (javaClass != other?.javaClass) return false
        val product = other as BaseBillingProduct
        if (getSku() != product.getSku()) return false
        return true
    }

    override fun hashCode(): Int {
        // Uses only the sku, matching equals, so equal products hash alike in sets and maps.
        return getSku().hashCode()
    }
}
