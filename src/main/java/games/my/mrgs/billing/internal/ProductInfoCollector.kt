/*
 * Loads Huawei product details for a set of (id, type) pairs by sorting the ids into consumable,
 * non-consumable and subscription lists, splitting each list into batches, and sending the batches
 * to the IapClient one after another. The constructor fills the queue, and collect then requests
 * the head batch. Each success converts the returned ProductInfo entries to HuaweiBillingProduct,
 * appends them and requests the next batch. An empty queue ends the chain with onSuccess on the
 * accumulated list, while any failure reports onFailed and stops.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo

import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult

import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSPair

import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue

/**
 * Collect [HuaweiBillingProduct] for the (product id, product type) pairs specified in constructor.
 * It loads consumable, non-consumable and subscription products in batches.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class ProductInfoCollector(
    private val iapClient: IapClient,
    products: Set<MRGSPair<String, String>>,
) : Collector<List<HuaweiBillingProduct>> {
    private var resultCallback: Collector.ResultCallback<List<HuaweiBillingProduct>>? = null
    private val productList: MutableList<HuaweiBillingProduct> = ArrayList(products.size)

    private val pendingRequests: Queue<MRGSPair<Int, List<String>>> = LinkedList()

    init {
        val consumable = ArrayList<String>()
        val nonConsumable = ArrayList<String>()
        val subscription = ArrayList<String>()
        val iter = products.iterator()
        while (iter.hasNext()) {
            val product = iter.next()
            // Only "cons", "subs" and "noncons" are recognized; any other type is logged and its
            // id is left out of every request.
            when (product.second) {
                "cons" -> {
                    consumable.add(product.first)
                }
                "subs" -> {
                    subscription.add(product.first)
                }
                "noncons" -> {
                    nonConsumable.add(product.first)
                }
                else -> {
                    MRGSLog.d("MRGSBillingCollector unknown product type: ${product.first}")
                }
            }
        }
        // Empty lists are skipped so no request goes out without ids. The queue order is
        // consumable, then non-consumable, then subscription batches. With no recognized products
        // the queue stays empty and collect reports an empty list at once.
        if (consumable.isNotEmpty()) {
            enqueueProductIdBatches(IapClient.PriceType.IN_APP_CONSUMABLE, consumable)
        }
        if (nonConsumable.isNotEmpty()) {
            enqueueProductIdBatches(IapClient.PriceType.IN_APP_NONCONSUMABLE, nonConsumable)
        }
        if (subscription.isNotEmpty()) {
            enqueueProductIdBatches(IapClient.PriceType.IN_APP_SUBSCRIPTION, subscription)
        }
    }

    private fun enqueueProductIdBatches(priceType: Int, ids: List<String>) {
        // Split the product ids into requests of at most 350 ids each.
        for (index in 0 until ids.size step 350) {
            // Caps the last batch at the end of the list: 800 ids give the ranges 0–350, 350–700
            // and 700–800, which makes three requests.
            val to = (index + 350).coerceAtMost(ids.size)
            // subList is a view of the local list, which is not modified after the constructor.
            pendingRequests.add(MRGSPair(priceType, ids.subList(index, to)))
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<HuaweiBillingProduct>>) {
        resultCallback = callback
        requestNextProductBatch()
    }

    private fun requestNextProductBatch() {
        val request = pendingRequests.poll()
        if (request != null) {
            val task = iapClient.obtainProductInfo(createProductInfoReq(request))
            task.addOnSuccessListener(::handleProductInfoResult)
            task.addOnFailureListener(::handleProductInfoError)
        } else {
            resultCallback?.onSuccess(productList)
        }
    }

    private fun handleProductInfoResult(result: ProductInfoResult?) {
        // A null result adds nothing but still moves on to the next batch.
        if (result != null) {
            val iter = result.productInfoList.iterator()
            while (iter.hasNext()) {
                val productInfo = iter.next()
                productList.add(HuaweiBillingProduct(productInfo))
            }
        }
        requestNextProductBatch()
    }

    private fun handleProductInfoError(e: Exception) {
        MRGSLog.d("MRGSBillingCollector Error loading skuDetails: $e")
        resultCallback?.onFailed(
            MRGSBillingError.MRGSBillingError(1, e.message)!!
        )
    }

    private fun createProductInfoReq(request: MRGSPair<Int, List<String>>): ProductInfoReq {
        val productInfoReq = ProductInfoReq()
        productInfoReq.priceType = request.first
        productInfoReq.productIds = request.second
        return productInfoReq
    }
}
