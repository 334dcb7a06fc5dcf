/*
 * Fetches Google Play product details for a set of (product id, type) pairs and wraps each result
 * as a GoogleBillingProduct. The constructor splits the pairs into at most two batches, in-app
 * first and then subscriptions, and queues them; collect stores the callback and starts the chain.
 * Each successful response appends its products and queries the next batch, so batches run one
 * after another. The callback fires once with the whole list when the queue runs dry, or once with
 * an error on the first failed batch.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSPair
import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue
import java.util.TreeMap

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ProductDetailsCollector(
    private val billingClient: BillingClient,
    products: Set<MRGSPair<String, String>>
) : Collector<List<GoogleBillingProduct>> {

    /**
     * Maps each requested product id to the type string it was requested with, so each wrapped
     * product reports that string.
     */
    private val skuTypes = TreeMap<String, String>()
    private val productDetails = ArrayList<GoogleBillingProduct>(products.size)
    private val pendingQueries: Queue<MRGSPair<String, List<QueryProductDetailsParams.Product>>> = LinkedList()
    private var callback: Collector.ResultCallback<List<GoogleBillingProduct>>? = null

    init {
        val inAppItems = ArrayList<QueryProductDetailsParams.Product>()
        val subsItems = ArrayList<QueryProductDetailsParams.Product>()

        for (pair in products) {
            val first = pair.first
            val second = pair.second
            // A duplicate id keeps the type of the last pair seen.
            skuTypes[first] = second
            val product = QueryProductDetailsParams.Product.newBuilder().setProductId(first)
            // Only an exact SUBS type goes to the subscription batch; any other type string is
            // queried as in-app.
            if (BillingClient.ProductType.SUBS == second) {
                product.setProductType(BillingClient.ProductType.SUBS)
                subsItems.add(product.build())
            } else {
                product.setProductType(BillingClient.ProductType.INAPP)
                inAppItems.add(product.build())
            }
        }

        // Empty batches are not queued, so an empty product set makes collect report success with
        // an empty list straight away.
        if (inAppItems.size > 0) {
            pendingQueries.add(MRGSPair(BillingClient.ProductType.INAPP, inAppItems))
        }

        if (subsItems.size > 0) {
            pendingQueries.add(MRGSPair(BillingClient.ProductType.SUBS, subsItems))
        }
    }

    private fun queryNextBatch() {
        val pending = pendingQueries.poll()
        if (pending != null) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(pending.second)
                .build()

            billingClient.queryProductDetailsAsync(params, this::onProductDetailsResponse)
        } else {
            // Reached only after every queued batch has succeeded, with products in batch order.
            callback?.onSuccess(productDetails)
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<GoogleBillingProduct>>) {
        this.callback = callback
        queryNextBatch()
    }

    private fun onProductDetailsResponse(result: BillingResult, details: List<ProductDetails>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            addProductDetails(details)
            queryNextBatch()
        } else {
            MRGSLog.d("MRGSBillingCollector Load products failed: $result")
            // Builds a message from the response code when the billing result has no debug text.
            val errorMessage = if (result.debugMessage.isNullOrEmpty()) "Error loading skuDetails. Response code: ${result.responseCode}" else result.debugMessage
            val error = MRGSBillingError.google(result.responseCode, errorMessage)
            // Batches still in the queue are never queried after a failure.
            callback?.onFailed(error)
        }
    }

    private fun addProductDetails(details: List<ProductDetails>) {
        for (productDetail in details) {
            // Every returned product id must have been requested, because a missing map entry
            // throws here.
            productDetails.add(GoogleBillingProduct(productDetail, skuTypes[productDetail.productId]!!))
        }
    }
}
