/*
 * Base billing logic shared by store-specific subclasses: it caches products the subclass loads,
 * checks purchase requests before handing them to the store, and validates completed purchases
 * through a local transaction cache or the payment server. Products flow in through loadProducts3
 * and onProductsLoaded into loadedProducts, and buyItem and restoreTransaction both depend on that
 * cache being filled first. Subclasses report store outcomes through onPurchaseCompleted,
 * onPurchasePending, onPurchaseCanceled, onPurchaseFailed and onRestoreTransactions. Those methods
 * post the delegate callbacks to the UI thread. A restore is tracked by restoreInProgress and
 * pendingRestores and ends once every restored receipt has settled.
 */
package games.my.mrgs.billing.internal

import android.app.Activity

import androidx.annotation.MainThread
import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BankProductsResponse
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSThreadUtil

import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * Product is the store's product type and Purchase its transaction type; billingName is returned
 * by getBillingName and appears in the log lines of the unsupported features.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class AbstractStoreBilling<Product : MRGSBillingProduct, Purchase : Transaction>(private val billingName: String) :
        MRGSBilling() {
    companion object {
        /**
         * The server time is converted to Long, and the constructor below passes this function
         * itself, not a fixed value, to TransactionStorage.
         */
        private fun getCurrentServerTime() = MRGService.getInstance().serverTime.toLong()
    }

    /**
     * Keyed by product sku. Entries are only added or overwritten by onProductsLoaded, and nothing
     * in this class removes them.
     */
    private val loadedProducts: MutableMap<String, Product> = ConcurrentHashMap()
    /**
     * Receipts whose server validation is in flight; onPurchaseCompleted skips a receipt already
     * listed, and both network callbacks remove it again.
     */
    private val pendingValidations = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Receipts from the current restore that have not yet reached a success, failure or pending
     * callback; the restore counts as finished when this list is empty.
     */
    private val pendingRestores = Collections.synchronizedList(mutableListOf<String>())
    private val transactionStorage = TransactionStorage(AbstractStoreBilling.Companion::getCurrentServerTime)
    /**
     * Set through getAndSet in restoreTransaction so only one restore runs at a time, and cleared
     * by onRestoreTransactionSuccess.
     */
    private val restoreInProgress = AtomicBoolean(false)

    /**
     * Read on the UI thread after each successful product load to decide whether to start a
     * restore.
     */
    private var autoRestoreEnabled = false
    private var delegate: MRGSBillingDelegate? = null

    /**
     * JvmName fixes the getter name that Java callers see.
     */
    @get:JvmName("getPayloadStorage")
    protected val payloadStorage = PayloadStorageV2()

    final override fun getBillingName(): String {
        return billingName
    }

    final override fun requestProductsInfo(request: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $request")
        // A null or empty request does not reach the subclass and is reported as error code 3.
        if (request != null && !request.isEmpty()) {
            MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
                    .loadProducts()
            // In this class, results arrive through onProductsLoaded and onProductsLoadFailed.
            loadProducts3(request.items)
        } else {
            onProductsLoadFailed(MRGSBillingError.MRGSBillingError(
                    3, "productsRequest with empty products"))
        }
    }

    abstract fun loadProducts3(items: MutableSet<out MRGSPair<String, String>>)

    final override fun getProductInfo(productName: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $productName")
        // A null or empty name returns null without a map lookup.
        if (productName.isNullOrEmpty()) {
            return null
        }
        return loadedProducts[productName]
    }

    final override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        // Returns a copy, so later loads do not change a list the caller already holds.
        return ArrayList(loadedProducts.values)
    }

    final override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

    final override fun buyItem(productId: String?, developerPayload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - ${productId}, payload: $developerPayload")
        // A valid id is wrapped in a request and sent to the request overload; otherwise the
        // failure carries a placeholder product named "unknown".
        if (!productId.isNullOrEmpty()) {
            buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload))
            return
        }
        onPurchaseFailed(MRGSBillingError.MRGSBillingError(3,
                "Sku/ProductId can not be null or empty."), BillingProduct("unknown"))
    }

    final override fun buyItem(productId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productId")
        buyItem(productId, null)
    }

    final override fun buyItem(request: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $request")
        // Placeholder used for failures that happen before any real product is known.
        val fakeProduct = BillingProduct("unknown")
        if (request == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null."), fakeProduct)
            return
        }
        if (request.productId.isNullOrEmpty()) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest#productId can not be null or empty."), fakeProduct)
            return
        }
        // The product must already be cached by an earlier requestProductsInfo, or the purchase
        // fails with code 1 and a product built from the requested id.
        val product = getProduct(request.productId)
        if (product == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                    "Couldn't find ${request.productId} in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it."), BillingProduct(request.productId))
            return
        }
        val currentActivity = MRGService.getInstance().currentActivity
        if (currentActivity == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                    "Couldn't start purchasing, cause: activity is null."), product)
            return
        }
        val userId = MRGSUsers.getInstance().currentUserId
        if (userId.isNullOrEmpty()) {
            onPurchaseFailed(MRGSBillingError.unknownUser(), product)
            return
        }

        // The limit is counted in UTF-8 bytes, not characters: 255 ASCII characters pass, but 128
        // two-byte characters make 256 bytes and fail.
        val developerPayload = request.developerPayload.orElse(null)
        developerPayload?.toByteArray(Charsets.UTF_8)?.size?.let { payloadSize ->
            if (payloadSize > 255) {
                onPurchaseFailed(MRGSBillingError.MRGSBillingError(1,
                        "Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)"), product)
                return
            }
        }

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        // Bundles the user, cached product and original request for the subclass's store flow.
        val purchaseContext = PurchaseContext(userId, product, request)
        startPurchase(currentActivity, purchaseContext)
    }

    final override fun autoRestoreTransactions(enable: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $enable")
        autoRestoreEnabled = enable
    }

    final override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        // Restore needs the product cache, because onRestoreTransactions looks up each purchase by
        // sku, so an early call just logs and returns.
        if (loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        } else if (restoreInProgress.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java)
                .restoreTransactions()
        // Clears receipts left over from an earlier restore before the subclass reports new ones.
        pendingRestores.clear()
        BillingMetrics.logRestoredEvent()
        startRestore()
    }

    /**
     * Default no-op that a subclass can override, since this method is not final.
     */
    override fun redeemPromoCode(promoCode: String?) {
        MRGSLog.d("$billingName doesn't support redeemPromoCode feature.")
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.d("$billingName doesn't support openSubscriptionManager feature.")
    }

    abstract fun startRestore()

    abstract fun startPurchase(activity: Activity, purchaseContext: PurchaseContext<Product>)

    /**
     * Same lookup as getProductInfo but typed as Product for subclasses.
     */
    fun getProduct(sku: String?): Product? {
        return if (sku.isNullOrEmpty()) null else loadedProducts[sku]
    }

    fun onProductsLoaded(products: List<Product>, invalidProducts: List<String>) {
        MRGSLog.d("MRGSBilling#requestProductsInfo success: loaded products: ${products.size}, invalid products: ${invalidProducts.size}")
        for (product in products) {
            MRGSLog.d("$product")
            // A product with an already cached sku replaces the old entry.
            loadedProducts[product.sku] = product
        }
        MRGSLog.d("total loaded products: ${loadedProducts.size}")
        val bankProductsResponse = BankProductsResponse.newInstance(products, invalidProducts)

        // The delegate is told first. With auto-restore on, every successful load then calls
        // restoreTransaction, whose guard stops a second restore from overlapping.
        MRGSThreadUtil.runOnUiThread(Runnable {
            delegate?.onReceiveProductsResponse(bankProductsResponse)
            if (autoRestoreEnabled) {
                restoreTransaction()
            }
        })
    }

    fun onProductsLoadFailed(error: MRGSError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $error")
        BillingMetrics.logProductsLoadingFailedEvent()
        MRGSThreadUtil.runOnUiThread(Runnable {
            delegate?.onReceiveProductsError(BankProductsResponse.newInstance(error))
        })
    }

    fun onPurchaseSuccess(product: MRGSBillingProduct, purchase: Purchase,
                          validation: ValidationResultV2) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $purchase, validationResult: $validation")
        // cache freshly validated non-consumable transactions
        if (!validation.isCache && product.type != "cons") {
            // With no current user the record is saved under an empty user id.
            val userId = MRGSUsers.getInstance().currentUserId ?: ""
            val purchaseRecord = PurchaseRecord(purchase.getReceipt(), userId, validation.originalJson)
            transactionStorage.saveTransaction(purchaseRecord)
        }
        // The saved developer payload for this sku is no longer needed once the purchase succeeds.
        payloadStorage.removePayload(product.sku)
        // send result to the client.
        val result = BillingUtils.toPurchaseResult(product, purchase, validation)
        MRGSThreadUtil.runOnUiThread(Runnable {
            delegate?.onReceiveSuccessfulPurchase(result)
            // Also settles restore bookkeeping; for a purchase that is not part of a restore,
            // removing its receipt changes nothing and completion needs restoreInProgress to be
            // true.
            onRestoreTransactionSuccess(purchase)
        })
    }

    fun onPurchaseFailed(error: MRGSError, product: MRGSBillingProduct, purchase: Purchase? = null,
                         validation: ValidationResultV2? = null) {
        MRGSLog.d("MRGSBilling#purchaseFailed: product: $product, transaction: $purchase, error: $error")
        MRGSPayLog.log("PurchaseFailed", "message: " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        // Only error code 5 discards the stored payload; other failures keep it.
        if (error.errorCode == 5) {
            payloadStorage.removePayload(product.sku)
        }
        val result = BillingUtils.toPurchaseResult(product, purchase, validation, error)
        MRGSThreadUtil.runOnUiThread(Runnable {
            delegate?.onReceiveFailedPurchase(result)
            // purchase can be null here, such as for buyItem rejections, in which case only the
            // restore-completion check runs.
            onRestoreTransactionSuccess(purchase)
        })
    }

    fun onPurchaseCanceled(product: MRGSBillingProduct, purchase: Purchase? = null) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $purchase")
        // The cancel result carries the purchase token rather than getReceipt, and an empty string
        // when there is no purchase.
        val receipt = purchase?.getPurchaseToken2() ?: ""
        val result = BankPurchaseResult(product, MRGSBillingError.MRGSBillingError(
                0, "User canceled purchase"), receipt)
        MRGSThreadUtil.runOnUiThread(Runnable {
            // Unlike the other outcomes, a cancel does not call onRestoreTransactionSuccess.
            delegate?.onReceiveCancelledPurchase(result)
        })
    }

    fun onPurchasePending(product: MRGSBillingProduct, purchase: Purchase? = null) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $purchase")
        val result = BillingUtils.toPurchaseResult(product, purchase, null)
        MRGSThreadUtil.runOnUiThread(Runnable {
            delegate?.onReceivePendingPurchase(result)
            onRestoreTransactionSuccess(purchase)
        })
    }

    fun onRestoreTransactions(purchases: List<Purchase>) {
        // An empty list ends the running restore at once through the completion check.
        if (purchases.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            onRestoreTransactionSuccess()
            return
        }
        // All receipts are added before any callback is dispatched; otherwise, with three
        // purchases, settling the first could empty the list and end the restore early.
        val receipts = ArrayList<String>(purchases.size)
        for (purchase in purchases) {
            receipts.add(purchase.getReceipt())
        }
        pendingRestores.addAll(receipts)
        for (purchase in purchases) {
            val sku = purchase.id
            val product = getProduct(sku)
            // An unknown sku is reported as failed with a placeholder product, and that failure
            // removes its receipt from pendingRestores.
            if (product == null) {
                onPurchaseFailed(MRGSBillingError.unknownProduct(sku), BillingProduct(sku), purchase)
                continue
            }
            // PURCHASED goes through validation, PENDING and FAILED are reported directly, and any
            // other status produces no callback.
            when (purchase.status) {
                Transaction.TransactionStatus.PURCHASED -> {
                    onPurchaseCompleted(product, purchase)
                }
                Transaction.TransactionStatus.PENDING -> {
                    onPurchasePending(product, purchase)
                }
                Transaction.TransactionStatus.FAILED -> {
                    onPurchaseFailed(MRGSBillingError.MRGSBillingError(0, "Transaction failed with status: ${purchase.errorCode}"), product, purchase)
                }
                else -> {
                }
            }
        }
    }

    /**
     * The completion callback fires once, when a restore is running and no receipts remain;
     * resetting the flag makes later calls skip it.
     */
    private fun onRestoreTransactionSuccess(purchase: Purchase? = null) {
        purchase?.let {
            pendingRestores.remove(it.getReceipt())
        }
        if (restoreInProgress.get() && pendingRestores.isEmpty()) {
            restoreInProgress.set(false)
            MRGSThreadUtil.runOnUiThread {
                delegate?.onTransactionsRestoreCompleted()
            }
        }
    }

    fun onPurchaseCompleted(product: Product, purchase: Purchase) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $purchase")
        // first, check cache
        val receipt = purchase.getReceipt()
        val userId = MRGSUsers.getInstance().currentUserId ?: ""
        // A stored validation for this receipt and user skips the network, and isCache true keeps
        // onPurchaseSuccess from saving it again.
        val purchaseRecord = transactionStorage.findValidTransaction(receipt, userId)
        if (purchaseRecord != null) {
            onPurchaseSuccess(product, purchase, ValidationResultV2(purchaseRecord.validationResult, true))
            return
        }
        // deferred filter
        if (pendingValidations.contains(receipt)) {
            MRGSLog.d("MRGSBilling#purchaseCompleted: skip validation, cause: validation is already running for $receipt")
            return
        }
        // now, we have to validate transaction on the server
        pendingValidations.add(receipt)
        BillingMetrics.logStartValidationEvent()
        TransferManager.requestAsync(buildValidationRequest(product, purchase), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                pendingValidations.remove(receipt)
                BillingMetrics.logUnreachableServerEvent()
                val error = MRGSBillingError.unreachableServer(e.message)
                onPurchaseFailed(error, product, purchase)
            }

            override fun onResponse(call: Call, response: HttpResponse) {
                pendingValidations.remove(receipt)
                // A failure only when the status is unsuccessful and the body is empty; a failed
                // status with a JSON body is still parsed below.
                if (!response.isSuccessful && response.body().isNullOrEmpty()) {
                    BillingMetrics.logServerErrorEvent()
                    val error = MRGSBillingError.unreachableServer(response.message())
                    onPurchaseFailed(error, product, purchase)
                    return
                }
                try {
                    // A null body with a successful status throws on the non-null assertion and,
                    // like bad JSON, lands in the catch as a parse error.
                    val validation = ValidationResultV2(JSONObject(response.body()!!))
                    if (validation.isSuccessful) {
                        BillingMetrics.logSuccessfulValidationEvent()
                        // onPurchaseValidated is marked MainThread, so it is posted to the UI
                        // thread instead of running on the network callback.
                        MRGSThreadUtil.runOnUiThread(Runnable {
                            onPurchaseValidated(product, purchase, validation)
                        })
                    } else {
                        BillingMetrics.logFailedValidationEvent()
                        val error = MRGSBillingError.validationFailed(validation.message)
                        onPurchaseFailed(error, product, purchase)
                    }
                } catch (ex: Exception) {
                    BillingMetrics.logFailedValidationEvent()
                    val error = MRGSBillingError.MRGSBillingError(1, "Couldn't parse server response: ${ex.message}")
                    onPurchaseFailed(error, product, purchase)
                }
            }
        })
    }

    @MainThread
    abstract fun onPurchaseValidated(
            product: Product, purchase: Purchase, validation: ValidationResultV2)

    @Throws(Exception::class)
    abstract fun buildValidationRequest(product: Product, purchase: Purchase): HttpRequest

    /**
     * Gets the device id asynchronously, then posts the product, user, device and developer
     * payload as JSON to the payment host's save-payload URL. Any exception while building or
     * sending is only logged.
     */
    fun preSavePayload(preSavePayload: PreSavePayload) {
        DeviceUtils.getDeviceIdAsync { deviceId ->
            try {
                val appId = MRGSApplication.getInstance().appId
                val host = (MRGService.getInstance() as MRGServiceImpl).host
                val paymentUrl = host.paymentSavePayload(appId)
                val params = JSONObject()

                val productsArray = JSONArray()
                // The server field is an array, even though only one product id is sent.
                productsArray.put(preSavePayload.productId)
                params.put("productIds", productsArray)

                params.put("deviceId", deviceId)
                params.put("userId", preSavePayload.userId)
                params.put("developerPayload", preSavePayload.developerPayload)
                params.put("type", 0)
                val externalId = preSavePayload.uuid
                // externalId is sent only when the payload has a uuid, as its string form.
                if (externalId != null) {
                    params.put("externalId", externalId.toString())
                }
                val request = HttpRequest.Builder()
                        .url(paymentUrl)
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, params.toString()))
                        .persistent(true)
                        .build()
                TransferManager.sendNow(request)
            } catch (t: Exception) {
                MRGSLog.error("MRGSBilling#preSavePayload failed: ${t.message}", t)
            }
        }
    }
}
