/*
 * Gathers the user's owned Huawei IAP purchases by asking the IapClient for one price type at a
 * time: consumable, then non-consumable, then subscription. collect stores the callback and starts
 * the chain, and each success handler appends that type's purchases and requests the next type.
 * Once the queue is empty, the accumulated list goes to onSuccess. A failure on any type reports
 * onFailed and stops, so no partial list is delivered.
 */
package games.my.mrgs.billing.internal

import androidx.annotation.RestrictTo

import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.PurchaseResultInfo

import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError

import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue

/** Collect owned [PurchaseResultInfo] for consumable, non-consumable and subscription price types. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class OwnedPurchasesCollector(
    private val iapClient: IapClient
) : Collector<List<PurchaseResultInfo>> {

    private var resultCallback: Collector.ResultCallback<List<PurchaseResultInfo>>? = null
    private val purchases: MutableList<PurchaseResultInfo> = ArrayList()
    /**
     * The queue is consumed by polling, so one collect run empties it; a second collect call then
     * finds no types left and at once reports the purchases already gathered.
     */
    private val pendingPriceTypes: Queue<Int> = LinkedList<Int>().apply {
        add(IapClient.PriceType.IN_APP_CONSUMABLE)
        add(IapClient.PriceType.IN_APP_NONCONSUMABLE)
        add(IapClient.PriceType.IN_APP_SUBSCRIPTION)
    }

    private fun requestNextOwnedPurchases() {
        val priceType = pendingPriceTypes.poll()
        if (priceType != null) {
            val ownedPurchasesReq = OwnedPurchasesReq()
            ownedPurchasesReq.priceType = priceType

            val task = iapClient.obtainOwnedPurchases(ownedPurchasesReq)
            task.addOnSuccessListener(::handleOwnedPurchases)
            task.addOnFailureListener(::handleOwnedPurchasesError)
        } else {
            resultCallback?.onSuccess(purchases)
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<PurchaseResultInfo>>) {
        resultCallback = callback
        requestNextOwnedPurchases()
    }

    private fun handleOwnedPurchases(result: OwnedPurchasesResult?) {
        if (result?.inAppPurchaseDataList != null) {
            val size = result.inAppPurchaseDataList.size
            for (index in 0 until size) {
                val purchaseResultInfo = PurchaseResultInfo()
                purchaseResultInfo.inAppPurchaseData = result.inAppPurchaseDataList[index]
                // Purchase data and signature are paired by index, so inAppSignature must have an
                // entry for each purchase data entry.
                purchaseResultInfo.inAppDataSignature = result.inAppSignature[index]
                purchases.add(purchaseResultInfo)
            }
        }
        // Called even when the result is null, so a type with no purchases still moves the chain
        // on.
        requestNextOwnedPurchases()
    }

    private fun handleOwnedPurchasesError(e: Exception) {
        MRGSLog.d("MRGSBillingCollector Error restore transactions: $e")
        resultCallback?.onFailed(
            MRGSBillingError.MRGSBillingError(1, e.message)!!
        )
    }
}
