/*
 * Walks a queue of product types and starts each queryPurchasesAsync call only from the previous
 * call's listener, so one query is in flight at a time. Purchases from successful queries build up
 * in one list, which is handed to the callback once the queue is empty. The queue is consumed as
 * it goes, so a second start call reaches the callback at once with the purchases already
 * gathered.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList

// Queries purchases for each product type in turn, then hands all collected purchases to the callback
internal class PurchaseCollector private constructor(
    private val billingClient: BillingClient,
    productTypes: List<String>
) {
    private val purchases = mutableListOf<Purchase>()
    private val productTypes = LinkedList(productTypes)
    private var callback: Consumer<List<Purchase>>? = null

    fun start(callback: Consumer<List<Purchase>>) {
        this.callback = callback
        queryNext()
    }

    private fun queryNext() {
        // poll returns null once the queue is empty, which ends the chain. For an empty type list,
        // the callback runs at once with an empty list.
        val productType = productTypes.poll()
        if (productType != null) {
            val queryParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build()
            billingClient.queryPurchasesAsync(queryParams) { billingResult: BillingResult, purchases: List<Purchase> ->
                onPurchasesResult(
                    billingResult,
                    purchases
                )
            }
        } else {
            // The callback receives the collector's own list instance.
            callback?.accept(purchases)
        }
    }

    private fun onPurchasesResult(result: BillingResult, list: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases.addAll(list)
        } else {
            // A failed type adds nothing but does not stop the chain, and the callback is never
            // told about the failure.
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $result")
        }
        queryNext()
    }

    companion object {
        @JvmStatic
        fun create(billingClient: BillingClient, productTypes: List<String>): PurchaseCollector {
            return PurchaseCollector(billingClient, productTypes)
        }
    }
}
