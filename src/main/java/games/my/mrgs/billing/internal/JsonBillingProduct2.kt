/*
 * Reads a product's fields straight from a JSON object each time a getter is called, with the
 * product type supplied separately; a missing key yields an empty string through optString.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo

import games.my.mrgs.utils.MRGSStringUtils

import org.json.JSONObject

/**
 * Implementation of [BillingProduct] that reads product info from a JSON object.
 * Introductory and original prices are not supported.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class JsonBillingProduct2(
    private val originalJson: JSONObject,
    private val productType: String,
) : BaseBillingProduct() {

    init {
        // Throws IllegalArgumentException when "productID" is absent or empty, so getSku and
        // equality never rest on a blank id.
        require(!MRGSStringUtils.isEmpty(originalJson.optString("productID", ""))) { "ProductId cannot be empty." }
    }

    override fun getCurrency(): String {
        return originalJson.optString("priceCurrencyCode")
    }

    override fun getDescription(): String {
        return originalJson.optString("description")
    }

    override fun getPrice(): String {
        return originalJson.optString("price")
    }

    override fun getPriceMicros(): String {
        // Micros are not read from the JSON, so this value is always empty.
        return ""
    }

    override fun getSku(): String {
        return originalJson.optString("productID")
    }

    override fun getTitle(): String {
        return originalJson.optString("title")
    }

    override fun getType(): String {
        return productType
    }

    override fun toString(): String {
        return "MRGSBillingProduct(originalJson=$originalJson, productType='$productType')"
    }
}
