/*
 * Connects the MRGS billing layer to the ONEstore purchase client. It opens the store connection,
 * loads product details and launches purchase flows, then turns store and server callbacks into
 * delegate notifications posted on the UI thread. Calls that arrive before the connection is ready
 * wait in pendingActions and are released when setup finishes. When the store reports a purchase,
 * it is first matched against saved transactions; otherwise its receipt goes to the server. After
 * the server accepts it, the purchase is queried from the store again, consumed or acknowledged,
 * and only then reported as successful, while restores count down their outcomes through
 * restoreQueue.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.annotation.MainThread
import androidx.annotation.RestrictTo

import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.auth.OnAuthListener
import com.gaa.sdk.auth.SignInResult
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.IapResultListener
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import com.gaa.sdk.iap.QueryPurchasesListener

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.OneStoreProduct
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.PurchaseRecord
import games.my.mrgs.billing.internal.TransactionStorage
import games.my.mrgs.billing.internal.ValidationResultV2
import games.my.mrgs.billing.internal.queryAllPurchases
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Acts as its own connection-state, purchase-update, lifecycle and server-validation listener, so
 * every store and server callback lands on this one object and shares its fields.
 */
@RestrictTo
class OneStoreBilling : MRGSBilling(),
    BillingConnectionStarter,
    PurchasesUpdatedListener,
    OnStartListener,
    OnPurchaseValidationListener,
    PurchaseClientStateListener {

    /**
     * Set only by onSetupFinished and onServiceDisconnected. Together with
     * purchaseClient.isReady() it decides whether work runs now or waits in pendingActions.
     */
    @Volatile
    private var connected = false
    /**
     * Stops connectToService from starting a second connection while one is in progress. It is
     * cleared in onSetupFinished and onServiceDisconnected.
     */
    @Volatile
    private var connecting = false
    /**
     * True from the update/install response until handleUpdateResult runs. While it is set,
     * connectToService does nothing.
     */
    @Volatile
    private var updatingService = false
    /**
     * Prevents overlapping restores. It is cleared when the store query fails, when it returns no
     * purchases, or when advanceRestoreQueue empties the queue.
     */
    @Volatile
    private var restoring = false

    /**
     * Not volatile. It is read on the UI thread in notifyProductsReceived, where true starts
     * restoreTransaction after each successful product load.
     */
    private var autoRestore = false

    /**
     * Single thread used only to call startConnection, keeping it off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Work deferred until connection setup ends. runPendingActions drains it at the end of every
     * onSetupFinished, whatever the response code.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()
    /**
     * Restored purchases still waiting for an outcome. Each success or failure notification
     * removes one entry, and the restore completes when the queue is empty.
     */
    private val restoreQueue = ConcurrentLinkedQueue<PurchaseData>()
    /**
     * Loaded products keyed by sku. A purchase, receipt or validation answer for a sku missing
     * here fails as unknown.
     */
    private val products = ConcurrentHashMap<String, OneStoreProduct>()
    /**
     * Developer payload per sku, written in startPurchase and read back by completePurchase,
     * reportPurchaseError and sendReceipt.
     */
    private val payloadStorage = PayloadStorage()
    /**
     * Clock is the service's server time. It holds acknowledged purchases so completePurchase can
     * report them without sending another receipt.
     */
    private val transactionStorage = TransactionStorage {
        MRGService.getInstance().serverTime.toLong()
    }
    /**
     * Skus whose receipt has been queued for the server and not yet answered. sendReceipt skips
     * any sku listed here.
     */
    private val processingSkus = Collections.synchronizedList(ArrayList<String>())

    /**
     * Receiver of every result. Each notify helper does nothing while it is empty.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * Last request given to startPurchase, kept even when that request fails a check. Cancellation
     * and failure paths use it to name the product when the store or server gives no sku.
     */
    private var currentPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Filled by handleStoreCodeResult and sent as marketCode with each receipt. It stays empty
     * until a store-info request succeeds.
     */
    private var storeCode = ""

    init {
        MRGSLog.d("OneStoreBilling init")
    }

    /**
     * Registers this object as purchases-updated listener, so every purchase flow result arrives
     * in onPurchasesUpdated.
     */
    private val purchaseClient: PurchaseClient = PurchaseClient.newBuilder(MRGService.getAppContext())
        .setListener(this)
        .build()
    /**
     * Used only by the sign-in branch of onSetupFinished.
     */
    private val signInClient: GaaSignInClient = GaaSignInClient.getClient(MRGService.getAppContext())

    /**
     * Server validation answer. The sku is taken from the result, not from the request. An unknown
     * sku empties processingSkus entirely and reports a failure; a known sku is freed and passed
     * on to the background store query, then to consume or acknowledge.
     */
    override fun requestSuccess(validationResult: ValidationResultV2, originalParams: MRGSMap) {
        MRGSLog.d("OneStoreBilling requestSuccess answer: ${validationResult.message}")
        val sku = validationResult.productId
        val product = findProduct(sku).orElse(null)
        if (product == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: $sku")
            processingSkus.clear()
            reportPurchaseError(error, BillingProduct(sku))
            return
        }
        // Freeing the sku first lets a later receipt for the same sku be sent again.
        processingSkus.remove(sku)
        verifyPurchaseInBackground(product, validationResult)
    }

    /**
     * Server failure. It resolves a sku, frees it in processingSkus or clears the whole list when
     * no loaded product matches, and reports a failure with the server's code and text.
     */
    override fun requestFail(requestCode: Int, errorText: String?, playStoreSku: String?, context: MRGSMap?) {
        // When the server gives no sku, the active purchase request is used, if any.
        val sku = playStoreSku ?: currentPurchaseRequest.orElse(null)?.productId
        val productWrapper = findProduct(sku ?: "")
        if (productWrapper.isPresent) {
            processingSkus.remove(productWrapper.get().sku)
        } else {
            processingSkus.clear()
        }

        val product = if (productWrapper.isPresent) productWrapper.get() else null
        val error = MRGSBillingError.MRGSBillingError(requestCode, errorText)
        reportPurchaseError(error, product)
    }

    /* MRGSBilling methods */
    override fun getBillingName(): String {
        return "onestore"
    }

    /**
     * The context is ignored. Availability means setup succeeded and the client reports itself
     * ready.
     */
    override fun isBillingAvailable(context: Context?): Boolean {
        return isBillingReady()
    }

    /**
     * Answers at once with the current state; it neither waits for nor starts a connection.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isBillingReady())
    }

    /**
     * Same as onStart: a connection starts only when none exists, none is under way and no update
     * flow is pending.
     */
    override fun startConnection() {
        connectToService()
    }

    /**
     * An empty request fails at once. Otherwise the details query runs now if ready, or waits in
     * pendingActions until setup ends. A null request throws a NullPointerException at the !!
     * check.
     */
    override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest?) {
        MRGSLog.function()
        // Records the call for integration diagnostics before any check, so rejected requests are
        // counted too.
        val info = MRGSIntegrationCheck.getDiagnosticInfo(
             BillingDiagnostic::class.java
        )
        info.loadProducts()

        if (productsRequest!!.isEmpty) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "productsRequest with empty products"
            )
            // Posted on the UI thread like every other delegate call.
            val bankProductsResponse = BankProductsResponse.newInstance(error)
            postProductsError(bankProductsResponse)
            return
        }

        // queryProductDetails runs on the UI thread; the store answer reaches
        // ProductsResultCallback.
        runWhenReady { queryProductDetails(this, productsRequest) }
    }

    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        // Returns a copy, so products loaded later do not appear in a list already handed out.
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun getProductInfo(sku: String?): OneStoreProduct? {
        return findProduct(sku).orElse(null)
    }

    /**
     * Shared lookup for all sku-based paths. A null or unloaded sku yields an empty Optional
     * rather than an error.
     */
    private fun findProduct(sku: String?): Optional<OneStoreProduct> {
        MRGSLog.function()
        val product: OneStoreProduct?
        if (sku != null && products.containsKey(sku)) {
            product = products[sku]
            MRGSLog.d("getProductInfoInternal item is: $product")
            return Optional.ofNullable(product)
        }
        MRGSLog.d("getProductInfoInternal item is null")
        return Optional.empty()
    }

    override fun buyItem(item: String?) {
        buyItem(item, "")
    }

    /**
     * A null sku is reported as a failure with no product. Otherwise a request is built and takes
     * the same path as buyItem(request).
     */
    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        if (sku == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Sku can not be null"
            )
            reportPurchaseError(error, null)
        } else {
            val request: MRGSBankPurchaseRequest = MRGSBankPurchaseRequest(sku, developerPayload)
            buyItem(request)
        }
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null")
            reportPurchaseError(error, null)
        } else {
            startPurchase(request)
        }
    }

    /**
     * Returns silently, without notifying the delegate, when not ready, when no products are
     * loaded, or when a restore is already running. Otherwise it marks restoring and runs the
     * store query in background.
     */
    override fun restoreTransaction() {
        MRGSLog.function()
        val info = MRGSIntegrationCheck.getDiagnosticInfo(
            BillingDiagnostic::class.java
        )
        info.restoreTransactions()

        if (!isBillingReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }

        // Without loaded products every restored purchase would fail in completePurchase, which
        // looks skus up in products.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        if (restoring) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        // Set before the work is queued, so a second call in the meantime returns early.
        restoring = true
        runWhenReady {
            restoreInBackground(this)
        }
    }

    /**
     * Sends nothing and notifies nobody.
     */
    override fun redeemPromoCode(promoCode: String?) {
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        purchaseClient.launchManageSubscription(activity, null)
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    /**
     * Takes effect on the next successful product load, not immediately.
     */
    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is " + (if (autoRestore) "enabled" else "disabled"))
        this.autoRestore = autoRestore
    }

    /**
     * Lifecycle entry point that reconnects when the connection is down.
     */
    override fun onStart() {
        MRGSLog.function()
        connectToService()
    }

    /**
     * No-op while connected, connecting or waiting for an update/install flow. connecting is set
     * on the calling thread before the task is queued, so two quick calls start only one
     * connection, and its result arrives in onSetupFinished.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=" + connected + " connecting=" + connecting + " updatingService=" + updatingService)
        if (!connected && !connecting && !updatingService) {
            connecting = true
            MRGSLog.d("OneStoreBilling startConnection")
            executor.execute {
                startServiceConnection(this@OneStoreBilling)
            }
        }
    }

    /**
     * Clears connecting and records whether setup succeeded. Each branch below handles one
     * response code. Queued actions run at the end whatever the code, including when connected
     * stayed false.
     */
    override fun onSetupFinished(iapResult: IapResult) {
        connecting = false
        connected = iapResult.isSuccess()

        when (iapResult.getResponseCode()) {
            // The store code is fetched only on code 0; receipts send it as marketCode.
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                requestStoreInfo()
            }

            // user has to sign in to the store first
            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                // The sign-in flow needs a foreground activity. Without one, nothing happens until
                // connectToService is called again.
                val activity = MRGService.getInstance().getCurrentActivity()
                if (activity != null) {
                    // A successful sign-in leads to handleSignInResult, which requests the store
                    // info.
                    MRGSThreadUtil.runOnUiThread { launchSignInFlow(this, activity) }
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }

            // store services have to be updated or installed
            11 -> {
                // Blocks connectToService until handleUpdateResult clears the flag. The update
                // flow starts after RETRY_DELAY_MS.
                updatingService = true
                scheduleReconnect()
            }

            else -> MRGSLog.d("OneStoreBilling can not connect to billing service, responseCode: " + iapResult.getResponseCode() + ", message: " + iapResult.getMessage())
        }

        runPendingActions()
    }

    /**
     * The result goes to handleStoreCodeResult, which keeps the code only on success.
     */
    private fun requestStoreInfo() {
        purchaseClient.getStoreInfoAsync { result: IapResult, code: String? ->
            handleStoreCodeResult(this, result, code)
        }
    }

    /**
     * Both flags drop, so the next connectToService call starts a fresh connection.
     */
    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * Result of a purchase flow. On success, the returned purchases are processed in background.
     * Response code 1 becomes a cancellation. Any other code is reported for each returned
     * purchase, or for the current request when none are returned, and code 10 swaps the store
     * message for NOT_LOGGED_IN_MESSAGE.
     */
    override fun onPurchasesUpdated(iapResult: IapResult, purchases: MutableList<PurchaseData>?) {
        if (iapResult.isSuccess()) {
            BillingMetrics.logPurchasedEvent()
            if (purchases != null) {
                proceedPurchases(purchases)
            }
        } else if (iapResult.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent()
            onPurchaseCanceled()
        } else {
            BillingMetrics.logFailedEvent()
            var error = iapResult.getMessage()
            if (iapResult.getResponseCode() == 10) {
                error = NOT_LOGGED_IN_MESSAGE
            }
            proceedPurchasesError(Optional.ofNullable(purchases), iapResult.getResponseCode(), error)
        }
    }

    /**
     * Requires both the recorded setup result and the client's own ready state.
     */
    private fun isBillingReady(): Boolean {
        MRGSLog.d("isBillingAvailable: " + (connected && purchaseClient.isReady()))
        return this.connected && purchaseClient.isReady()
    }

    /**
     * Captures the current activity now, not when the delayed task runs; it may be null. The
     * update/install flow then starts on the main looper after 2500 ms.
     */
    private fun scheduleReconnect() {
        val activity = MRGService.getInstance().getCurrentActivity()
        Handler(Looper.getMainLooper()).postDelayed(
            { launchUpdateOrInstall(this, activity) }, RETRY_DELAY_MS
        )
    }

    /**
     * Copies, then clears the queue, so actions added while posting wait for the next setup
     * instead of running here. Each action is posted to the UI thread in insertion order.
     */
    private fun runPendingActions() {
        val actions = LinkedList<Runnable>(this.pendingActions)
        this.pendingActions.clear()
        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll())
        }
    }

    /**
     * Builds a cancel result with error code 0. Without a current request, the sku stays empty.
     * With one, the product falls back to a bare BillingProduct when its sku was never loaded.
     */
    private fun onPurchaseCanceled() {
        MRGSLog.function()
        val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
        val bankPurchaseResult = BankPurchaseResult("", BillingProduct(""), error, null)
        if (currentPurchaseRequest.isPresent) {
            val sku = currentPurchaseRequest.get().productId
            bankPurchaseResult.productIdentifier = sku
            val productInfo = getProductInfo(sku)
            bankPurchaseResult.purchaseItem = productInfo ?: BillingProduct(sku)
            // A request made without a payload reports a null payload.
            bankPurchaseResult.developerPayload = currentPurchaseRequest.get().developerPayload.orElse(null)
        } else {
            MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
        }

        postCancelledPurchase(bankPurchaseResult)
    }

    /**
     * Checks run in order: sku loaded, user signed in, foreground activity present, payload size.
     * The first failing check reports a failure and stops. currentPurchaseRequest is replaced
     * before any check, so even a rejected request becomes the one that later cancel and error
     * paths refer to. The outcome arrives later through onPurchasesUpdated.
     */
    private fun startPurchase(request: MRGSBankPurchaseRequest) {
        currentPurchaseRequest = Optional.of(request)
        val sku = request.productId
        val product = getProductInfo(sku)
        if (product == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: $sku")
            val billingProduct = BillingProduct(sku)
            reportPurchaseError(error, billingProduct)
            return
        }

        val user = MRGSUsers.getInstance().getCurrentUserIdOptional()
        if (!user.isPresent) {
            val error = MRGSBillingError.unknownUser()
            reportPurchaseError(error, product)
            return
        }

        val activity = MRGService.getInstance().getCurrentActivity()
        if (activity == null) {
            val error = MRGSBillingError.OneStoreError(1, "[MRGS] BuyItem: activity is null")
            reportPurchaseError(error, product)
            return
        }

        val payload = request.developerPayload.orElse(null)
        payload?.let {
            // Kotlin's toByteArray uses UTF-8, so the limit counts bytes, not characters. For
            // example, 100 copies of a two-byte character make 200 bytes and pass, while 101
            // copies make 202 and fail.
            if (it.toByteArray().size > 200) {
                val error = MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 200)"
                )
                reportPurchaseError(error, product)
                return
            }
        }

        // Stored per sku before launch, so a newer purchase of the same sku replaces the earlier
        // payload.
        payloadStorage.putPayload(product.sku, payload)

        // The signed-in user id is passed to the store with the purchase.
        val purchaseFlowParams = PurchaseFlowParams.newBuilder()
            .setProductId(product.sku)
            .setProductType(product.productType)
            .setQuantity(request.quantity)
            .setDeveloperPayload(payload)
            .setGameUserId(user.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        purchaseClient.launchPurchaseFlow(activity, purchaseFlowParams)
    }

    /**
     * Called after every success or failure notification. During a restore each call removes one
     * queued entry, and emptying the queue ends the restore and posts completion; with three
     * restored purchases, the third outcome posts it. Outside a restore it does nothing.
     */
    @MainThread
    private fun advanceRestoreQueue() {
        if (restoring) {
            restoreQueue.poll()
            if (restoreQueue.isEmpty()) {
                restoring = false
                postRestoreCompleted()
            }
        }
    }

    /**
     * The query runs off the UI thread; its answer reaches handleQueriedPurchases.
     */
    private fun verifyPurchaseInBackground(product: OneStoreProduct, result: ValidationResultV2) {
        MRGSThreadUtil.invokeInBackground { queryPurchasesForProduct(product, this, result) }
    }

    /**
     * A consumed purchase is not saved to transactionStorage. On success, handleConsumeResult
     * reports it straight to the delegate.
     */
    private fun consumePurchase(product: OneStoreProduct, purchase: PurchaseData, result: ValidationResultV2) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseData(purchase)
            .build()

        purchaseClient.consumeAsync(
            params
        ) { consumeResult: IapResult, purchaseData: PurchaseData? ->
            handleConsumeResult(this,
                product, purchase, result, consumeResult, purchaseData
            )
        }
    }

    /**
     * The record is saved at once when the purchase is already acknowledged, otherwise only after
     * the store confirms the acknowledgement. After that, success is reported. A saved record lets
     * completePurchase report the same order later without another receipt.
     */
    private fun acknowledgePurchase(product: OneStoreProduct, purchase: PurchaseData, result: ValidationResultV2) {
        val orderId = purchase.orderId.orEmpty()
        val userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("") as String
        val record = PurchaseRecord(orderId, userId, result.originalJson)

        if (purchase.isAcknowledged) {
            transactionStorage.saveTransaction(record)
            postSuccessfulPurchase(buildPurchaseResult(product, purchase, result))
            return
        }

        val params = AcknowledgeParams.newBuilder()
            .setPurchaseData(purchase)
            .build()

        purchaseClient.acknowledgeAsync(params) { acknowledgeResult: IapResult, purchaseData: PurchaseData? ->
            handleAcknowledgeResult(this,
                record, product, purchase, result, acknowledgeResult, purchaseData
            )
        }
    }

    /**
     * Fills the transaction from store data, then merges in the server validation data when it is
     * present.
     */
    private fun buildPurchaseResult(
        product: MRGSBillingProduct,
        purchase: PurchaseData,
        result: ValidationResultV2?
    ): BankPurchaseResult {
        val transaction = BankTransaction()
        transaction.transactionId = purchase.orderId
        transaction.rawPurchaseResult = purchase.originalJson
        transaction.signature = purchase.signature
        transaction.quantity = purchase.quantity
        transaction.originalPurchaseTime = purchase.purchaseTime
        if (result != null) {
            BillingUtils.mergeTransactionData(transaction, result)
        }

        return BankPurchaseResult(product, transaction, purchase.developerPayload)
    }

    /**
     * Every failure path ends here. It logs, sends the error text to the pay log server, attaches
     * the payload stored for the product's sku (empty when none) and posts the failure. Posting
     * the failure also advances a running restore.
     */
    private fun reportPurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log(
            "requestFail",
            "Answer from server " + error.errorText,
            product
        )
        MRGSPayLog.instance().sendToServer(error.errorText)
        val sku = product?.sku ?: ""
        val bankTransaction = SamsungBillingParamsFactory.toTransaction(product)
        val payload = payloadStorage.getPayload(if (product != null) product.sku else null)
        val bankPurchaseResult = BankPurchaseResult(sku, product, bankTransaction, error, payload.orElse(""))
        postFailedPurchase(bankPurchaseResult)
    }

    /**
     * A later load of the same sku replaces the earlier entry.
     */
    private fun addProduct(product: OneStoreProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: " + product.sku + "; item: " + product)
        products[product.sku] = product
        MRGSLog.d("size: " + products.size)
    }

    /**
     * When ready, the runnable is posted to the UI thread now. Otherwise it is queued and a
     * connection is triggered, so it runs from onSetupFinished.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingActions.add(runnable)
            connectToService()
        }
    }

    //Purchase logics
    private fun proceedPurchases(purchases: List<PurchaseData>) {
        MRGSLog.function()
        val purchaseListCopy = LinkedList<PurchaseData>(purchases)
        MRGSThreadUtil.invokeInBackground { processRestoredPurchases(purchaseListCopy, this) }
    }

    /**
     * Only purchaseState 0 is completed. Any other state is reported as a failure, with that state
     * in the message.
     */
    private fun proceedPurchase(purchase: PurchaseData) {
        MRGSLog.function()
        if (purchase.purchaseState == 0) {
            completePurchase(purchase)
        } else {
            val error = MRGSBillingError.OneStoreError(
                0,
                "proceedPurchase state: " + purchase.purchaseState
            )
            val product = getProductInfo(purchase.productId)
            reportPurchaseError(error, product ?: BillingProduct(purchase.productId))
        }
    }

    private fun logPurchaseInfo(
        productInfo: String,
        purchaseInfo: String,
        dataSignature: String,
        payload: String
    ) {
        MRGSLog.d("purchaseInfo = $purchaseInfo")
        MRGSLog.d("dataSignature = $dataSignature")
        MRGSLog.d("productInfo = $productInfo")
        MRGSLog.d("payload = $payload")
    }

    /**
     * Returns without any notification when the sku is already waiting on the server. Otherwise it
     * builds a check-receipt request and marks the sku busy until the server answers. For price,
     * priceMicros 1990000 with currency set sends 1.99 in that currency; with no micros or no
     * currency, the product's price is used.
     */
    private fun sendReceipt(purchase: PurchaseData, product: OneStoreProduct, developerPayload: String?) {
        if (processingSkus.contains(purchase.productId)) {
            return
        }

        val map = MRGSMap()
            .addObject("signature", purchase.signature)
            .addObject("data", purchase.originalJson)
            .addObject("marketCode", storeCode)

        val transactionData = MRGSJson.stringWithMap(map)
        val request = MRGSRequest.BankCheckReceipt(false)
        val price = product.priceMicros.toLong()
        if (price > 0 && product.currency.isNotEmpty()) {
            request.setPrice(price * 1.0e-6, product.currency)
        } else {
            request.setPrice(product.price)
        }

        request.setProductTitle(product.title)
            .setProductSku(product.sku)
            .setTransactionReceipt(transactionData)
            .setDeveloperPayload(developerPayload)
            .setTransactionId(purchase.orderId)
            .setQuantity(purchase.quantity)
            .setBilling(getBillingName())
            .setAnalyticsPriceMicros(product.priceMicros)
            .setAnalyticsPriceCurrency(product.currency)

        // For cons products, the user recorded with the payload wins. Every other type uses the
        // current user, empty when nobody is signed in.
        if (product.type == "cons") {
            request.setUserId(
                payloadStorage.retrieveUserFromPayload(product.sku).orElse(
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("") as String?
                )
            )
        } else {
            request.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("") as String?)
        }

        request.setProductType(product.type)
        MRGSLog.d("billing params2Send = " + request.build())
        // Marked before queuing, so a second completePurchase for the same sku returns early in
        // the check above.
        processingSkus.add(product.sku)

        // Queued in the transfer buffer rather than sent synchronously.
        MRGSTransferManager.addToSendingBuffer(request)
        MRGSLog.d("Product info was send")
    }

    /**
     * Each post helper moves to the UI thread, so delegate calls and advanceRestoreQueue run
     * there.
     */
    private fun postCancelledPurchase(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyCancelledPurchase(this, result) }
    }

    private fun postFailedPurchase(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(this, result) }
    }

    private fun postSuccessfulPurchase(result: MRGSBankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(this, result) }
    }

    /**
     * Reports one failure per returned purchase. With no purchases, it reports one failure for the
     * current request's sku, or for an empty sku when no request exists.
     */
    private fun proceedPurchasesError(purchasesOptional: Optional<List<PurchaseData>>?, errorCode: Int, errorMessage: String?) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $errorMessage")
        if (purchasesOptional != null && purchasesOptional.isPresent) {
            val purchases = purchasesOptional.get()
            for (purchase in purchases) {
                val error = MRGSBillingError.OneStoreError(errorCode, errorMessage)
                val product = findProduct(purchase.productId)
                reportPurchaseError(error, if (product.isPresent) product.get() else BillingProduct(purchase.productId))
            }
        } else {
            val currentSku = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else ""
            val product: Optional<OneStoreProduct> = findProduct(currentSku)
            val productInfo: MRGSBillingProduct = if (product.isPresent) product.get() else BillingProduct(currentSku)
            val error = MRGSBillingError.OneStoreError(errorCode, errorMessage)
            reportPurchaseError(error, productInfo)
        }
    }

    private fun postRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread { notifyRestoreCompleted(this) }
    }

    /**
     * An unknown sku fails. A stored valid transaction for this order and current user is reported
     * as success straight away; otherwise the receipt goes to the server.
     */
    private fun completePurchase(purchase: PurchaseData) {
        MRGSLog.function()
        val contentId = purchase.productId
        val productWrapper = findProduct(contentId)
        if (productWrapper.isPresent) {
            val product = productWrapper.get()
            val productInfo = product.originalJson
            val developerPayload = payloadStorage.getPayload(contentId).orElse("")
            val purchaseInfo = purchase.originalJson
            val dataSignature = purchase.signature
            logPurchaseInfo(productInfo, purchaseInfo, dataSignature, developerPayload)

            val orderId = purchase.orderId
            val userId = MRGSUsers.getInstance().getCurrentUserId()
            // Keyed by order and current user, so under a different signed-in user the receipt is
            // sent again.
            val transaction = transactionStorage.findValidTransaction(orderId, userId)
            if (transaction != null) {
                val result = ValidationResultV2(transaction)
                postSuccessfulPurchase(buildPurchaseResult(product, purchase, result))
            } else {
                sendReceipt(purchase, product, developerPayload)
            }

        } else {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
            )
            // The lookup here misses for the same sku just checked, so the failure carries no
            // product.
            reportPurchaseError(error, getProductInfo(contentId))
        }
    }

    private fun dispatchProductsResponse(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { notifyProductsReceived(this, response) }
    }

    private fun postProductsError(response: MRGSBankProductsResponse) {
        MRGSThreadUtil.runOnUiThread { notifyProductsError(this, response) }
    }

    /**
     * Sends one details query for all requested skus with type all. Each returned detail is paired
     * with the second value given for its sku in the request.
     */
    private class ProductDetailsCollector(val billingClient: PurchaseClient, request: MRGSBankProductsRequest) : Collector<List<OneStoreProduct>> {
        private val productCodes: Map<String, String>
        private val results = ArrayList<OneStoreProduct>(request.items.size)

        init {
            // When a sku appears twice in the request, the later pair's value is kept.
            productCodes = request.items.associate { pair -> pair.first to pair.second }
        }

        override fun collect(callback: Collector.ResultCallback<List<OneStoreProduct>>) {
            val params = ProductDetailsParams.newBuilder()
                .setProductIdList(productCodes.keys.asIterable().toList())
                .setProductType("all")
                .build()

            billingClient.queryProductDetailsAsync(
                params
            ) { result: IapResult, purchaseItemList: MutableList<ProductDetail>? ->
                handleProductDetails(
                    callback,
                    result,
                    purchaseItemList
                )
            }
        }

        private fun handleProductDetails(
            callback: Collector.ResultCallback<List<OneStoreProduct>>,
            result: IapResult,
            list: List<ProductDetail>?
        ) {
            if (result.isSuccess()) {
                for (productDetail in list!!) {
                    val code = productCodes[productDetail.getProductId()]
                    val product = OneStoreProduct(productDetail, code!!)
                    results.add(product)
                }
                callback.onSuccess(results)
            } else {
                MRGSLog.d("Can't get product details from store: " + result.getResponseCode() + " - " + result.getMessage())
                val error: MRGSError
                // Code 10 keeps its code and gets the sign-in message. Every other failure is
                // reported with code 1 and the store's message.
                if (result.getResponseCode() == 10) {
                    error = MRGSBillingError.OneStoreError(result.getResponseCode(), NOT_LOGGED_IN_MESSAGE)
                } else {
                    error = MRGSBillingError.OneStoreError(1, result.getMessage())
                }
                callback.onFailed(error)
            }
        }
    }

    /**
     * Caches every returned product, then marks as invalid each requested sku the store did not
     * return. For example, a request for A, B and C that returns A and C gives invalid skus [B].
     */
    class ProductsResultCallback(
        private val request: MRGSBankProductsRequest,
        private val owner: OneStoreBilling
    ) : Collector.ResultCallback<List<OneStoreProduct>> {
        override fun onFailed(error: MRGSError) {
            // Failure carries no products and posts onReceiveProductsError on the UI thread.
            owner.postProductsError(BankProductsResponse.newInstance(error))
        }

        override fun onSuccess(resultProductList: List<OneStoreProduct>) {
            val invalidSkus = LinkedList<String>()
            val results = HashSet<String>()

            for (product in resultProductList) {
                owner.addProduct(product)
                results.add(product.sku)
            }

            for (pair in request.items) {
                if (!results.contains(pair.first)) {
                    invalidSkus.add(pair.first)
                }
            }

            // The products are already cached by the time the delegate hears of them.
            val response = BankProductsResponse.newInstance(resultProductList, invalidSkus)
            owner.dispatchProductsResponse(response)
        }
    }

    /**
     * Static helpers take the billing object explicitly and reach its private members. They serve
     * as the callback ends of the async calls above.
     */
    companion object {
        private const val TAG = "OneStoreBilling"
        private const val RETRY_DELAY_MS = 2500L
        private const val NOT_LOGGED_IN_MESSAGE = "User is not logged in to the ONEstore. Please login to store!"

        /**
         * Builds a new object on every call, each with its own store clients, queues and state.
         */
        @JvmStatic
        fun getInstance(): OneStoreBilling {
            return OneStoreBilling()
        }

        /**
         * Uses the activity captured in scheduleReconnect, which may be null; the result goes to
         * handleUpdateResult.
         */
        private fun launchUpdateOrInstall(billing: OneStoreBilling, activity: Activity?) {
            MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
            billing.purchaseClient.launchUpdateOrInstallFlow(
                activity,
                IapResultListener { iapResult: IapResult ->
                    handleUpdateResult(
                        billing,
                        iapResult
                    )
                })
        }

        /**
         * Runs on the executor thread. The billing object receives the setup and disconnect
         * callbacks.
         */
        private fun startServiceConnection(billing: OneStoreBilling) {
            billing.purchaseClient.startConnection(billing)
        }

        /**
         * Moves the store query off the UI thread that runWhenReady used.
         */
        private fun restoreInBackground(billing: OneStoreBilling) {
            MRGSThreadUtil.invokeInBackground { restoreOwnedPurchases(billing) }
        }

        private fun launchSignInFlow(billing: OneStoreBilling, activity: Activity) {
            billing.signInClient.launchSignInFlow(activity, OnAuthListener { result: SignInResult ->
                handleSignInResult(
                    billing,
                    result
                )
            })
        }

        /**
         * Failure is only logged, and no retry follows.
         */
        private fun handleSignInResult(billing: OneStoreBilling, result: SignInResult) {
            if (result.isSuccessful()) {
                billing.requestStoreInfo()
            } else {
                MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
            }
        }

        /**
         * Clears updatingService in both cases. Success reconnects; failure ends the client
         * connection, after which a later connectToService may start again.
         */
        private fun handleUpdateResult(billing: OneStoreBilling, iapResult: IapResult) {
            billing.updatingService = false
            if (iapResult.isSuccess()) {
                MRGSLog.d("OneStoreBilling updating success.")
                billing.connectToService()
            } else {
                MRGSLog.d("OneStoreBilling can not update or install oneStore services, responseCode: " + iapResult.getResponseCode() + ", message: " + iapResult.getMessage())
                billing.purchaseClient.endConnection()
            }
        }

        /**
         * A successful result with a null code throws at the !! operator.
         */
        private fun handleStoreCodeResult(billing: OneStoreBilling, iapResult: IapResult, storeCode: String?) {
            if (iapResult.isSuccess()) {
                MRGSLog.d("OneStoreBilling store code: $storeCode")
                billing.storeCode = storeCode!!
            } else {
                MRGSLog.d("OneStoreBilling can't get store code, responseCode: " + iapResult.getResponseCode() + ", " + iapResult.getMessage())
            }
        }

        private fun notifyCancelledPurchase(billing: OneStoreBilling, result: MRGSBankPurchaseResult) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveCancelledPurchase(result)
            }
        }

        /**
         * The delegate is called first, then the restore queue advances.
         */
        private fun notifyFailedPurchase(billing: OneStoreBilling, result: MRGSBankPurchaseResult) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveFailedPurchase(result)
            }

            billing.advanceRestoreQueue()
        }

        /**
         * Same order as for failures, so each outcome counts once toward a running restore.
         */
        private fun notifySuccessfulPurchase(billing: OneStoreBilling, result: MRGSBankPurchaseResult) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveSuccessfulPurchase(result)
            }

            billing.advanceRestoreQueue()
        }

        /**
         * Handles purchases one by one on the background thread. Each one reaches the server or
         * the delegate on its own.
         */
        private fun processRestoredPurchases(purchaseCopy: LinkedList<PurchaseData>, billing: OneStoreBilling) {
            for (purchase in purchaseCopy) {
                billing.proceedPurchase(purchase)
            }
        }

        private fun notifyRestoreCompleted(billing: OneStoreBilling) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onTransactionsRestoreCompleted()
            }
        }

        /**
         * Auto-restore starts only after the delegate has seen the products. restoreTransaction
         * still checks readiness and whether a restore is already running.
         */
        private fun notifyProductsReceived(billing: OneStoreBilling, response: MRGSBankProductsResponse) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveProductsResponse(response)
            }

            if (billing.autoRestore) {
                billing.restoreTransaction()
            }
        }

        private fun notifyProductsError(billing: OneStoreBilling, response: MRGSBankProductsResponse) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveProductsError(response)
            }
        }

        private fun queryProductDetails(billing: OneStoreBilling, request: MRGSBankProductsRequest) {
            val collector = ProductDetailsCollector(
                billing.purchaseClient,
                request
            )
            collector.collect(ProductsResultCallback(request, billing))
        }

        /**
         * Clears entries left by an earlier restore, then asks the store for all owned purchases
         * through queryAllPurchases.
         */
        private fun restoreOwnedPurchases(billing: OneStoreBilling) {
            billing.restoreQueue.clear()
            billing.purchaseClient.queryAllPurchases("all", QueryPurchasesListener { iapResult: IapResult, list: List<PurchaseData> ->
                handleRestoreResult(
                    billing,
                    iapResult,
                    list
                )
            })
        }

        /**
         * A store failure ends the restore with no completion notice. An empty list ends it with a
         * completion notice. Otherwise every purchase is queued before any is processed, so the
         * queue holds the full count before an outcome removes one.
         */
        private fun handleRestoreResult(billing: OneStoreBilling, iapResult: IapResult, purchaseData: List<PurchaseData>) {
            if (iapResult.isFailure()) {
                billing.restoring = false
                MRGSLog.d("OneStoreBilling restoreTransaction error, cause: " + iapResult.getMessage())
            } else if (purchaseData.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty")
                billing.restoring = false
                billing.postRestoreCompleted()
            } else {
                billing.restoreQueue.addAll(purchaseData)
                for (purchase in billing.restoreQueue) {
                    billing.proceedPurchase(purchase)
                }
            }
        }

        /**
         * Type subs maps to the subscription query; every other type uses inapp.
         */
        private fun queryPurchasesForProduct(
            product: OneStoreProduct,
            billing: OneStoreBilling,
            validationResult: ValidationResultV2
        ) {
            val type = if (product.type == "subs") "subscription" else "inapp"
            billing.purchaseClient.queryPurchasesAsync(type) { iapResult: IapResult, purchases: MutableList<PurchaseData>? ->
                handleQueriedPurchases(
                    billing,
                    product,
                    validationResult,
                    iapResult,
                    purchases
                )
            }
        }

        /**
         * Takes the first owned purchase whose id matches the validated sku, and fails when none
         * matches. cons products are consumed; all other types are acknowledged.
         */
        private fun handleQueriedPurchases(
            billing: OneStoreBilling,
            product: OneStoreProduct,
            validationResult: ValidationResultV2,
            iapResult: IapResult,
            purchases: MutableList<PurchaseData>?
        ) {
            if (iapResult.isFailure()) {
                val storeCode = iapResult.getResponseCode()
                val message = "OneStoreBilling#consumePurchase failed, cause: storeCode - " + storeCode + " message - " + iapResult.getMessage()
                val error = MRGSBillingError.OneStoreError(storeCode, message)
                billing.reportPurchaseError(error, product)
            } else {
                val purchase = purchases!!.firstOrNull { p -> p.getProductId() == product.sku }

                if (purchase == null) {
                    val error = MRGSBillingError.MRGSBillingError(
                        1,
                        "OneStoreBilling#consumePurchase failed, cause: couldn't find purchase for: " + product.sku
                    )
                    billing.reportPurchaseError(error, product)
                    return
                }

                if (product.type == "cons") {
                    billing.consumePurchase(product, purchase, validationResult)
                } else {
                    billing.acknowledgePurchase(product, purchase, validationResult)
                }
            }
        }

        /**
         * The purchase data returned by the consume call is not used; the result is built from the
         * queried purchase and the server validation.
         */
        private fun handleConsumeResult(
            billing: OneStoreBilling,
            product: OneStoreProduct,
            purchase: PurchaseData,
            result: ValidationResultV2,
            iapResult: IapResult,
            purchaseData: PurchaseData?
        ) {
            if (iapResult.isSuccess()) {
                billing.postSuccessfulPurchase(billing.buildPurchaseResult(product, purchase, result))
            } else {
                val error =
                    MRGSBillingError.OneStoreError(iapResult.getResponseCode(), iapResult.getMessage())
                billing.reportPurchaseError(error, product)
            }
        }

        /**
         * The record is saved only on success, so after a failed acknowledgement completePurchase
         * finds no transaction and sends the receipt again next time.
         */
        private fun handleAcknowledgeResult(
            billing: OneStoreBilling,
            record: PurchaseRecord,
            product: OneStoreProduct,
            purchase: PurchaseData,
            result: ValidationResultV2,
            iapResult: IapResult,
            purchaseData: PurchaseData?
        ) {
            if (iapResult.isSuccess()) {
                billing.transactionStorage.saveTransaction(record)
                billing.postSuccessfulPurchase(billing.buildPurchaseResult(product, purchase, result))
            } else {
                val error =
                    MRGSBillingError.OneStoreError(iapResult.getResponseCode(), iapResult.getMessage())
                billing.reportPurchaseError(error, product)
            }
        }
    }
}
