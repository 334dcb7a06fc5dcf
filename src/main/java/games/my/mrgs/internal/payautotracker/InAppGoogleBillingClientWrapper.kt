/*
 * Keeps a local record of Google Play purchase history for in-app products and subscriptions and
 * reports which records are new since the last query. initialize builds the BillingClient, starts
 * a background connection and loads the saved set from an encoded file. getPurchaseHistory runs or
 * queues a query, and the BillingClientStateListener callbacks release the queue once setup
 * succeeds. historyPurchasesSet is the shared state: each query merges records into it, keeps only
 * the latest record per product set, and writes the whole set back to disk. Reconnection after a
 * disconnect is limited by attemptsCounter, which the next history request resets.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSThreadUtil
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps the Google Play BillingClient to query and persist
 * the purchase history of in-app products and subscriptions.
 */
internal class InAppGoogleBillingClientWrapper : BillingClientStateListener {

    /**
     * Only read by initialize, to skip connecting and restoring when the client could not be
     * built.
     */
    private var isGoogleBillingAvailable = false
    private var billingClient: BillingClient? = null
    private val isClientConnected: AtomicBoolean = AtomicBoolean(false) // indicates readiness the client
    /**
     * Stops a second startConnection while one is pending; cleared by either listener callback or
     * by a startConnection exception.
     */
    private var connectingInProgress: Boolean = false
    /**
     * Every record seen so far, restored from disk and saved after each query; a record counts as
     * new only if adding it here succeeds, which relies on InAppHistoryPurchase equality.
     */
    private val historyPurchasesSet = mutableSetOf<InAppHistoryPurchase>()
    /**
     * Counts connection starts, capped at 2. Trace: the first connect makes it 1, a disconnect
     * retries and makes it 2, and a second disconnect sees 2 and does not retry.
     */
    private var attemptsCounter: Int = 0
    /**
     * Queries waiting for a connected client; proceedRequestQueue drains it after a successful
     * setup.
     */
    private val googleRequestQueue = ConcurrentLinkedQueue<() -> Unit>()

    fun initialize(context: Context) {
        try {
            // The purchases-updated listener ignores every update; only history queries are used
            // here.
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _, _ -> }
                .build()
            isGoogleBillingAvailable = true
        } catch (ex: ClassNotFoundException) {
            // Because Google Billing not connected - do nothing
            isGoogleBillingAvailable = false
        }

        if (!isGoogleBillingAvailable) {
            return
        }

        connectToService()
        restoreHistoryPurchaseSet()
    }

    /**
     * Get purchase history for INAPP and SUBS types at once
     * and return it through callback
     */
    fun getPurchaseHistory(historyPurchaseResult: (Set<InAppHistoryPurchase>) -> Unit) {
        if (!isClientConnected.get()) {
            // Once earlier attempts have ended without a connection, the counter drops to 0 so
            // this request gets the full retry allowance again.
            if (!connectingInProgress && attemptsCounter >= 1) {
                // reset the reconnection attempts while no connection is active or pending
                attemptsCounter = 0
            }
        }
        val tempHistory: MutableSet<InAppHistoryPurchase> = mutableSetOf()
        // Runs now if connected, otherwise waits in the queue, so the callback fires only after a
        // setup that reports OK.
        executeGoogleQueryAction {
            // SUBS is queried inside the INAPP callback so both lists land in tempHistory before
            // the single callback; a non-OK INAPP result is skipped but the SUBS query still runs.
            getPurchaseHistoryInternal(BillingClient.ProductType.INAPP) { billingResultInapp, inappHistory ->
                if (billingResultInapp.responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchaseHistoryResult(BillingClient.ProductType.INAPP, inappHistory, tempHistory)
                }
                getPurchaseHistoryInternal(BillingClient.ProductType.SUBS) { billingResultSubs, subsHistory ->
                    if (billingResultSubs.responseCode == BillingClient.BillingResponseCode.OK) {
                        handlePurchaseHistoryResult(BillingClient.ProductType.SUBS, subsHistory, tempHistory)
                    }
                    // Saves the whole merged set, not only the new records, so the next query and
                    // the next app start compare against it.
                    saveHistoryPurchaseSet()
                    // tempHistory holds only records that were not already in historyPurchasesSet;
                    // on a first run with no saved file that is every returned record.
                    historyPurchaseResult(tempHistory)
                }
            }
        }
    }

    private fun connectToService() {
        if (!isClientConnected.get() && !connectingInProgress) {
            connectingInProgress = true
            MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
            if (attemptsCounter <= 1) {
                attemptsCounter++
            }

            // startConnection is called off the calling thread; its outcome arrives through
            // onBillingSetupFinished or onBillingServiceDisconnected.
            MRGSThreadUtil.invokeInBackground {
                // start connection in background thread
                try {
                    billingClient?.startConnection(this)
                } catch (ex: Exception) {
                    MRGSLog.d("InAppPurchaseTracker Google Billing connection failed: $ex")
                    // Clearing the flag after a throwing start lets a later request try to connect
                    // again.
                    connectingInProgress = false
                    isClientConnected.set(false)
                }
            }
        }
    }

    private fun handlePurchaseHistoryResult(
        purchaseType: String,
        purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?,
        resultHistory: MutableSet<InAppHistoryPurchase>
    ) {
        // A null or empty list adds nothing and leaves the stored set as it is.
        if (purchaseHistoryRecordList.isNullOrEmpty()) {
            return
        }

        for (record in purchaseHistoryRecordList) {
            val historyPurchase = InAppHistoryPurchase(record, purchaseType)

            // first usage of app - just add all items to result set
            // if item already exists in set - it will not be added
            if (historyPurchasesSet.add(historyPurchase)) {
                resultHistory.add(historyPurchase)

                // we need to filter the list of elements on the items that have
                // identical product ids but have a different purchase time and purchase token.
                val sameProductsList = mutableListOf<InAppHistoryPurchase>()
                // Finds other stored records whose product ids match as equal-sized lists with one
                // containing all of the other, and removes them. Example: with A(token1) stored, a
                // new A(token2) is added and reported, and A(token1) is dropped.
                historyPurchasesSet.forEach { historyPurchaseItem ->
                    if (historyPurchaseItem != historyPurchase
                        && historyPurchaseItem.productIds.size == historyPurchase.productIds.size
                        && historyPurchaseItem.productIds.containsAll(historyPurchase.productIds)
                    ) {
                        sameProductsList.add(historyPurchaseItem)
                    }
                }
                if (sameProductsList.isNotEmpty()) {
                    historyPurchasesSet.removeAll(sameProductsList.toSet())
                }
            }
        }
    }

    private fun getPurchaseHistoryInternal(
        purchaseType: String,
        listener: PurchaseHistoryResponseListener
    ) {
        val queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(purchaseType).build()

        // Each call queries one product type and answers through the listener; if billingClient is
        // null no query is sent and the listener is not called.
        billingClient?.queryPurchaseHistoryAsync(
            queryPurchaseHistoryParams,
            listener
        )
    }

    private fun saveHistoryPurchaseSet() {
        // The file name must match the one in restoreHistoryPurchaseSet for saved history to be
        // found again.
        val inAppTrackerPath = MRGSFileManager.getWritableAppPath() + "savedHistoryPurchases.dat"
        val jsonArray = JSONArray()
        // A record that fails to serialize is logged and left out, while the rest are still
        // written.
        historyPurchasesSet.forEach { historyPurchase ->
            try {
                val purchaseJson = historyPurchase.toJson()
                jsonArray.put(purchaseJson)
            } catch (ex: JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $historyPurchase:\n $ex")
            }
        }

        val historyJson = jsonArray.toString()
        // Layers, undone in reverse by restoreHistoryPurchaseSet: JSON array text, UTF-8 bytes,
        // Base64, then MRGS.encode with the key string from MRGSDefine.
        val offline = Base64.encode(historyJson.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
        MRGSFileManager.writeFile(
            MRGS.encode(
                offline,
                key.toByteArray(Charsets.UTF_8)
            ), inAppTrackerPath
        )
    }

    private fun restoreHistoryPurchaseSet() {
        val inAppTrackerPath =
            MRGSFileManager.getWritableAppPath() + "savedHistoryPurchases.dat"
        val rawString = MRGSFileManager.readFile(inAppTrackerPath)
        // With no saved file the set stays as it is, so on a first run every record from the first
        // query counts as new.
        if (rawString == null) {
            return
        }
        val key: String = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER)
        val decode: ByteArray? =
            MRGS.decode(rawString, key.toByteArray(Charsets.UTF_8))
        if (decode != null) {
            try {
                val jsonHistory =
                    String(Base64.decode(decode, Base64.DEFAULT), Charsets.UTF_8)
                val jsonArray = JSONArray(jsonHistory)
                // An empty saved array returns before clearing, so the set keeps whatever it
                // already holds.
                if (jsonArray.length() == 0) {
                    MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                    return
                }
                if (historyPurchasesSet.isNotEmpty()) {
                    // Replaces rather than merges: the file content becomes the whole set.
                    historyPurchasesSet.clear()
                }

                val length = jsonArray.length()
                for (i in 0 until length) {
                    val historyPurchaseJson = jsonArray.get(i)
                    val jsonString = historyPurchaseJson.toString()
                    // Each entry is parsed on its own; a bad entry is logged and skipped without
                    // losing the rest.
                    try {
                        val inAppHistoryPurchase = InAppHistoryPurchase(jsonString)

                        // Active history purchases must be unique
                        historyPurchasesSet.add(inAppHistoryPurchase)
                    } catch (ex: JSONException) {
                        MRGSLog.d("Can't create history purchase from $jsonString : $ex")
                    }
                }
                MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchasesSet.size}")
            } catch (ex: IllegalArgumentException) {
                // Base64.decode raises this on invalid input, which ends the restore before the
                // set is cleared.
                MRGSLog.d("Decoded data exception: $ex")
            }
        }
    }

    private fun executeGoogleQueryAction(googleAction: () -> Unit) {
        // When already connected the action runs on the caller's thread at once; queued actions
        // instead run on the thread that delivers onBillingSetupFinished.
        if (isClientConnected.get()) {
            googleAction.invoke()
        } else {
            googleRequestQueue.add(googleAction)
            connectToService()
        }
    }

    override fun onBillingServiceDisconnected() {
        isClientConnected.set(false)
        connectingInProgress = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        if (attemptsCounter <= 1) {
            // Retries after 3000 ms on the main looper only while attemptsCounter is at most 1;
            // connectToService itself does nothing if a connection is already up or pending.
            Handler(Looper.getMainLooper()).postDelayed({ connectToService() }, 3000)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Cleared before the code is checked so a failed setup does not block a later
        // connectToService; a non-OK result leaves queued actions waiting.
        connectingInProgress = false
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            isClientConnected.set(true)
            proceedRequestQueue()
        } else {
            isClientConnected.set(false)
            MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: $debugMessage")
        }
    }

    private fun proceedRequestQueue() {
        if (googleRequestQueue.isNotEmpty()) {
            // Runs queued actions in the order they were added.
            googleRequestQueue.forEach { action -> action.invoke() }
            googleRequestQueue.clear()
        }
    }

    companion object
}
