/*
 * Queries purchases of one or both product types through the purchase client. The per-type queries
 * run one after another, and their results are merged into a single listener call.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.QueryPurchasesListener
import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal fun PurchaseClient.queryAllPurchases(productType: String, callback: QueryPurchasesListener) {
    // "all" expands to in-app and then subscription; any other value is queried as given.
    val types: Queue<String> = if (productType == "all") {
        LinkedList(listOf("inapp", "subscription"))
    } else {
        LinkedList(listOf(productType))
    }

    return queueNextPurchases(types, this, callback, ArrayList())
}

private fun queueNextPurchases(queue: Queue<String>, client: PurchaseClient, callback: QueryPurchasesListener, list: MutableList<PurchaseData>) {
    client.queryPurchasesAsync(queue.poll()) { result, resultList ->
        onPurchasesResult(callback, list, queue, client, result, resultList)
    }
}

private fun onPurchasesResult(callback: QueryPurchasesListener, list: MutableList<PurchaseData>, queue: Queue<String>, client: PurchaseClient, result: IapResult, resultList: List<PurchaseData>?) {
    if (result.isFailure) {
        // On failure the listener gets only this query's result list, not the purchases gathered
        // for earlier types.
        callback.onPurchasesResponse(result, resultList)
        return
    }

    // A successful result must carry a non-null list.
    list.addAll(resultList!!)

    if (queue.isEmpty()) {
        // Completion reports the last query's result with the merged list; two in-app purchases
        // plus one subscription give three entries.
        callback.onPurchasesResponse(result, list)
    } else {
        queueNextPurchases(queue, client, callback, list)
    }
}
