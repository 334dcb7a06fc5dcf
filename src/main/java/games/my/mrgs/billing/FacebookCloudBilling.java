/*
 * Implements MRGS billing on top of the Facebook cloud-gaming InAppPurchaseLibrary. It loads the
 * catalog into a shared SKU-keyed product map, starts purchases, sends receipts for server
 * validation, consumes validated purchases, and reports outcomes to an optional delegate on the UI
 * thread. Each InAppPurchaseLibrary call here uses a small callback object that routes the
 * GraphResponse back to a handler method in this class. Most operations first pass through
 * checkBillingReady, which makes all waiting callers share one readiness query. A purchase flows
 * through startPurchase, handlePurchaseResponse and processPurchase, and then either uses a stored
 * transaction record or calls sendReceipt. The validation answer arrives through requestSuccess or
 * requestFail and continues through fetchUnconsumedPurchases, handleUnconsumedPurchases and, when
 * needed, consumePurchase. Restores feed owned purchases through the same processPurchase path and
 * count finished results off restoreQueue.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.JsonBillingProduct;
import games.my.mrgs.billing.internal.Purchase2;
import games.my.mrgs.billing.internal.PurchaseRecord;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outside the package, instances come from create(). The package-private handle methods are the
 * entry points that the callback classes call back into.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {
    private static final String TAG = FacebookCloudBilling.class.getSimpleName();
    /**
     * Facebook error code that handlePurchaseResponse treats as a user cancellation. Such an error
     * goes to notifyPurchaseCancelled and the cancelled metric instead of reportPurchaseFailure.
     */
    private static final int CANCEL_ERROR_CODE = 2581004;

    private final Context context;
    @NonNull
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Loaded catalog keyed by SKU, filled by addLoadedProduct after each catalog query and read
     * from several threads. The entries are shared objects: processPurchase writes transaction
     * fields into them, and consumePurchase reads the token back.
     */
    private final Map<String, JsonBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Purchases found by the running restore. RestoreCallback fills it, and pollNextRestore
     * removes one element for each finished success or failure. The restore ends when the queue is
     * empty.
     */
    final ConcurrentLinkedQueue<Purchase2> restoreQueue = new ConcurrentLinkedQueue<>();
    /**
     * Stops restoreTransaction from starting overlapping runs, and makes pollNextRestore do
     * nothing outside a restore. It is cleared when the queue drains, when the owned-purchase
     * query fails or finds nothing, and when billing is not ready.
     */
    volatile boolean restoreInProgress;
    /**
     * The last request passed to startPurchase. requestFail uses its product id when a validation
     * failure carries no SKU.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingPurchaseRequest = Optional.empty();
    /**
     * The result built by processPurchase just before its receipt is sent. buildPurchaseResult
     * reuses its transaction and payload when the payment id matches the purchase found after
     * validation.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = Optional.empty();
    /**
     * Callers waiting for the current readiness query. Access is guarded by synchronizing on the
     * list itself, and handleBillingReadyResponse drains it.
     */
    private final List<BiConsumer<Boolean, String>> availabilityCallbacks = new ArrayList<>();
    /**
     * True while an onReady query is outstanding, so later checkBillingReady calls only queue
     * their callback instead of sending another query.
     */
    private volatile boolean availabilityCheckInProgress = false;
    /**
     * When true, each products response delivered to the delegate is followed by
     * restoreTransaction on the UI thread.
     */
    private boolean autoRestoreEnabled;
    /**
     * Developer payloads keyed by SKU, stored in startPurchase. They are read back for failure
     * results, and sendReceipt uses them to find the user for "cons" products.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Records validated non-"cons" purchases together with the server answer. processPurchase
     * looks them up by transaction id and user so that a known transaction skips a new receipt.
     * The supplier gives the storage the MRGS server time as a long.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage(() ->
            (long) MRGService.getInstance().getServerTime());
    /**
     * SKUs whose receipt is queued but not yet answered. sendReceipt skips a SKU already in this
     * list, so at most one receipt per SKU is in flight. requestSuccess and requestFail remove the
     * SKU, or clear the whole list when the SKU is unknown.
     */
    private final List<String> pendingReceiptSkus = Collections.synchronizedList(new ArrayList<>());

    FacebookCloudBilling(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static FacebookCloudBilling create() {
        // Uses the application context from MRGService, so the stored context is not tied to any
        // Activity.
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    @Override
    public void autoRestoreTransactions(boolean mode) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (mode ? "enabled" : "disabled"));
        // Only records the flag; it takes effect the next time a products response is delivered.
        this.autoRestoreEnabled = mode;
    }

    @Override
    public void buyItem(String item) {
        MRGSLog.function();
        // The empty payload passes the 255-byte check in startPurchase and is stored for the SKU
        // like any other payload.
        buyItem(item, "");
    }

    @Override
    public void redeemPromoCode(String code) {
        // Not supported yet for facebook cloud billing
    }

    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }

    @Override
    @NonNull
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();

        // Returns a fresh list, so callers can change the list without touching the map. The
        // product objects inside are the live entries, and the order follows the map, not the
        // request.
        List<MRGSBillingProduct> list = new ArrayList<>();
        list.addAll(products.values());
        return list;
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return findLoadedProduct(sku).orElse(null);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void requestFail(int code, String msg, String sku, MRGSMap result) {
        if (sku == null && pendingPurchaseRequest.isPresent()) {
            sku = pendingPurchaseRequest.get().getProductId();
        }

        Optional<JsonBillingProduct> existingProduct = findLoadedProduct(sku);

        if (existingProduct.isPresent()) {
            pendingReceiptSkus.remove(sku);
        } else {
            // We can't check the product, so we'll remove all of them
            pendingReceiptSkus.clear();
        }
        reportPurchaseFailure(MRGSBillingError.MRGSBillingError(code, msg), existingProduct.isPresent() ? existingProduct.get() : null);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        // Error handling
        if (request.isEmpty()) {
            notifyProductsError(
                    BankProductsResponse.newInstance(
                            MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
                    )
            );
            return;
        }

        // A null reason means the service answered without error but billing is unavailable, so a
        // generic message is used instead.
        checkBillingReady(context, (isReady, reason) -> {
            if (!isReady) {
                notifyProductsError(
                        BankProductsResponse.newInstance(
                                MRGSBillingError.MRGSBillingError(
                                        1,
                                        reason == null ? "requestProductsInfoWithRequest failed, case service unavailable" : reason
                                )
                        )
                );
                return;
            }

            // A new collector is built for each request, because it keeps that request's product
            // types and its callback in fields.
            new ProductCollector(context, request).collect(new ProductsCallback(this, request));
        });
    }

    @Override
    public void requestSuccess(@NonNull ValidationResultV2 response, @NonNull MRGSMap result) {
        MRGSLog.d(TAG + " requestSuccess answer: " + response.getMessage());

        String sku = response.getProductId();
        JsonBillingProduct item = findLoadedProduct(sku).orElse(null);

        if (item == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown sku: " + sku
            );
            pendingReceiptSkus.clear();
            reportPurchaseFailure(error, new BillingProduct(sku));
        } else {
            pendingReceiptSkus.remove(sku);
            fetchUnconsumedPurchases(item, response);
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // Restore needs loaded products, because OwnedPurchasesCollector looks up each owned
        // purchase's type by SKU in this map.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // The flag is set before the asynchronous readiness check, so a second call made while
        // waiting returns early.
        restoreInProgress = true;
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                restoreInProgress = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
                return;
            }

            // The queue is cleared only after readiness is confirmed. The collector gets a
            // read-only view of the live map, so products added meanwhile are still visible to it.
            restoreQueue.clear();
            new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products)).collect(new RestoreCallback(this));
        });
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        if (callback != null) {
            checkBillingReady(context, (isReady, errorMsg) -> callback.onAvailable(isReady));
        }
    }

    void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Posted to the UI thread; the response is dropped when no delegate is set.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void buyItem(String item, String payload) {
        MRGSLog.function();

        // A null SKU fails immediately with code 3, no product and an empty SKU in the result.
        if (item == null) {
            reportPurchaseFailure(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(item, payload));
    }

    /**
     * Checks run in this order: null response, library error, then missing JSON. The cancel code
     * goes to the cancelled path, which does not advance a restore. Only a JSON purchase is logged
     * as purchased, and it is then processed exactly like a restored purchase.
     */
    public void handlePurchaseResponse(JsonBillingProduct item, GraphResponse response) {
        MRGSLog.function();

        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            reportPurchaseFailure(MRGSBillingError.facebookError(1, "Purchase response is null"), item);
            return;
        }

        FacebookRequestError error = response.getError();
        if (error != null) {
            if (error.getErrorCode() == CANCEL_ERROR_CODE) {
                BillingMetrics.logCanceledEvent();
                notifyPurchaseCancelled(item, error);
            } else {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                reportPurchaseFailure(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), item);
            }
            return;
        }

        JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            reportPurchaseFailure(MRGSBillingError.facebookError(0, "purchase response is null"), item);
            return;
        }

        BillingMetrics.logPurchasedEvent();
        processRestoredPurchase(Purchase2.fromJson(jPurchase));
    }

    void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        // Restore runs after the delegate has the products and on the UI thread. ProductsCallback
        // has already added the products to the map by then, so restoreTransaction finds them.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            if (autoRestoreEnabled) {
                restoreTransaction();
            }
        });
    }

    /**
     * Merges readiness checks. Each callback is queued under the list lock, and only a caller that
     * finds no query in progress starts InAppPurchaseLibrary.onReady. For example, two buyItem
     * calls made before the answer produce one onReady query, and both callbacks then receive the
     * same result from handleBillingReadyResponse.
     */
    private void checkBillingReady(@NonNull Context context, @Nullable BiConsumer<Boolean, String> callback) {
        if (callback == null) {
            return;
        }

        synchronized (availabilityCallbacks) {
            availabilityCallbacks.add(callback);
        }

        if (!availabilityCheckInProgress) {
            availabilityCheckInProgress = true;
            InAppPurchaseLibrary.onReady(context, new ReadyCallback(this));
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request fails with code 3 and no product.
        if (request == null) {
            reportPurchaseFailure(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        startPurchase(request);
    }


    /**
     * Resolves the single readiness query for every waiting caller. The callbacks run outside the
     * lock, so a callback that starts a new check queues itself for a fresh query.
     */
    void handleBillingReadyResponse(GraphResponse response) {
        MRGSLog.d(TAG + " isBillingAvailable response: " + response);

        final List<BiConsumer<Boolean, String>> callbacks;

        // snapshot the callbacks to invoke and reset fast
        synchronized (availabilityCallbacks) {
            callbacks = new ArrayList<>(availabilityCallbacks);
            availabilityCallbacks.clear();
            availabilityCheckInProgress = false;
        }

        // On error each waiter gets false with the response text as the reason. Logging and upload
        // failures are caught, so they cannot stop the return.
        if (response.getError() != null) {
            for (BiConsumer<Boolean, String> callback : callbacks) {
                callback.accept(false, response.toString());
            }
            try {
                MRGSPayLog.log("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response);
                MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary");
            } catch (Throwable ignored) {
                MRGSLog.error(ignored.toString());
            }
            return;
        }

        JSONObject payload = response.getJSONObject();

        // Billing is available only when the response is an empty JSON object.
        boolean isAvailable = (payload != null && payload.length() == 0);

        // A null reason marks a reply that was answered but found billing unavailable, which lets
        // callers substitute their own message.
        for (BiConsumer<Boolean, String> callback : callbacks) {
            callback.accept(isAvailable, null);
        }
    }

    /**
     * Shared entry point for RestoreCallback and handlePurchaseResponse, so new and restored
     * purchases take the same path.
     */
    void processRestoredPurchase(@NonNull Purchase2 purchase) {
        MRGSLog.function();
        processPurchase(purchase);
    }

    /**
     * An unknown SKU fails with code 3; getProductInfo then yields null, so the result carries no
     * product. A known SKU has its transaction id, raw JSON and token written into the shared
     * product entry, and a result is built from the purchase.
     */
    private void processPurchase(@NonNull Purchase2 purchase) {
        MRGSLog.function();

        String sku = purchase.getSku();

        Optional<JsonBillingProduct> existingProduct = findLoadedProduct(sku);
        if (!existingProduct.isPresent()) {
            final String msg = "[MRGS] purchaseComplete failed, case product item is null";
            reportPurchaseFailure(MRGSBillingError.MRGSBillingError(3, msg), getProductInfo(sku));
            return;
        }

        final JsonBillingProduct item = existingProduct.get();

        item.transactionId = purchase.getPaymentId();
        item.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
        // consumePurchase later reads the token from this product entry, so a newer purchase of
        // the same SKU replaces it.
        item.purchaseToken = purchase.getPurchaseToken();
        String signature = purchase.getSignedRequest();
        String payload = purchase.getDeveloperPayload();
        logDataSignature(signature, payload);

        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getPaymentId());
        transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
        transaction.setSignature(signature);
        transaction.setOriginalPurchaseTime(purchase.getPurchaseTime());

        Optional<MRGSBillingEntities.MRGSBankPurchaseResult> bankPurchaseResult = Optional.of(
                new BankPurchaseResult(item.getSku(), item, transaction, payload)
        );

        final String txId = transaction.getTransactionId();
        final String auid = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // With no current user, the lookup uses an empty user id.
        PurchaseRecord record = transactionStorage.findValidTransaction(txId, auid);

        if (record == null) {
            // The result is kept for buildPurchaseResult, and the receipt goes to the server for
            // validation.
            pendingPurchaseResult = bankPurchaseResult;
            sendReceipt(item, purchase, payload);
        } else {
            // A stored record replaces server validation: its answer is merged and success is
            // reported at once, without touching pendingPurchaseResult or pendingReceiptSkus.
            BillingUtils.mergeTransactionData(transaction, new ValidationResultV2(record));
            notifySuccessfulPurchase(bankPurchaseResult);
        }
    }

    @NonNull
    private Optional<JsonBillingProduct> findLoadedProduct(String sku) {
        MRGSLog.function();

        JsonBillingProduct item = null;
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        MRGSLog.d("getProductInfoInternal item is: " + item);
        return Optional.empty();
    }

    /**
     * The entry is keyed by the product's own SKU, so reloading a SKU replaces the older entry,
     * including any transaction fields written into it.
     */
    void addLoadedProduct(@NonNull JsonBillingProduct item) {
        MRGSLog.function();

        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    final void notifyRestoreCompleted() {
        // Does not change restoreInProgress; the callers clear it before calling.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * The request is stored first, so requestFail can recover its SKU even if a check below fails.
     * The checks run in order, each with its own code: unknown SKU (3), no current activity (1),
     * no current user (2), payload over 255 bytes (1). The activity is only checked for null; the
     * purchase itself uses the stored context.
     */
    private void startPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        pendingPurchaseRequest = Optional.of(request);
        Activity activity = MRGService.getInstance().getCurrentActivity();
        Optional<JsonBillingProduct> existingProduct = findLoadedProduct(request.getProductId());

        if (!existingProduct.isPresent()) {
            reportPurchaseFailure(
                    MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId())
            );
            return;
        }

        final JsonBillingProduct item = existingProduct.get();
        if (activity == null) {
            final String msg = "[MRGS] BuyItem: activity is null";
            reportPurchaseFailure(MRGSBillingError.MRGSBillingError(1, msg), item);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            final String msg = "[MRGS] BuyItem: current user is unknown! Payment is not available!";
            reportPurchaseFailure(MRGSBillingError.MRGSBillingError(2, msg), item);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);
        // The length is counted in bytes of the platform default encoding (UTF-8 on Android), so
        // 200 two-byte characters give 400 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            final String msg = "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)";
            reportPurchaseFailure(MRGSBillingError.MRGSBillingError(1, msg), item);
            return;
        }

        // Stored before readiness is known, so failure results and the receipt's user lookup can
        // find the payload by SKU.
        this.payloadStorage.putPayload(request.getProductId(), developerPayload);

        checkBillingReady(context, (isReady, reason) -> {
            if (!isReady) {
                restoreInProgress = false;
                reportPurchaseFailure(
                        MRGSBillingError.MRGSBillingError(
                                1,
                                reason == null ? "buyItem failed, case service unavailable" : reason
                        ),
                        item
                );
                return;
            }

            String sku = item.getSku();
            String payload = request.getDeveloperPayload().orElse(null);

            BillingMetrics.logPurchasingEvent();
            // PurchaseCallback carries the product, so the answer reaches handlePurchaseResponse
            // through onPurchaseCompleted.
            InAppPurchaseLibrary.purchase(context, sku, payload, new PurchaseCallback(this, item));
        });
    }

    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // After the delegate is told, pollNextRestore counts this failure toward a running
        // restore.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            pollNextRestore();
        });
    }

    /**
     * Uses the queue as a countdown, removing the head for each finished result. For example, with
     * three restored purchases the third success or failure empties the queue, clears the flag and
     * fires restore completed. Outside a restore it does nothing.
     */
    @MainThread
    private void pollNextRestore() {
        if (restoreInProgress) {
            restoreQueue.poll();

            if (restoreQueue.isEmpty()) {
                restoreInProgress = false;
                notifyRestoreCompleted();
            }
        }
    }

    void onPurchaseCompleted(JsonBillingProduct item, GraphResponse response) {
        MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
        handlePurchaseResponse(item, response);
    }

    private void notifyPurchaseCancelled(@NonNull JsonBillingProduct product, @NonNull FacebookRequestError error) {
        MRGSLog.function();

        MRGSError purchaseError = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
        // The cancel result takes its payload from the product's developerPayload field, not from
        // payloadStorage.
        notifyCancelledPurchase(new BankPurchaseResult(product.getSku(), product, purchaseError, product.developerPayload));
    }

    private void logDataSignature(String signature, String payload) {
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Does nothing while a receipt for the same SKU is pending. The price is set only when it is
     * non-empty, and it is parsed as a double, so a non-numeric price throws NumberFormatException
     * here.
     */
    private void sendReceipt(@NonNull JsonBillingProduct item, @NonNull Purchase2 purchase, String payload) {
        if (!pendingReceiptSkus.contains(item.getSku())) {
            MRGSRequest.BankCheckReceipt br = new MRGSRequest.BankCheckReceipt(false);
            String price = purchase.getPrice();
            if (MRGSStringUtils.isNotEmpty(price)) {
                br.setPrice(Double.parseDouble(price), purchase.getCurrency());
            }

            br.setProductDescription(item.getDescription())
                    .setProductTitle(item.getTitle())
                    .setProductSku(item.getSku())
                    .setTransactionReceipt(purchase.getSignedRequest())
                    .setTransactionId(purchase.getPaymentId())
                    .setDeveloperPayload(payload)
                    .setBilling(getBillingName());

            // For "cons" products the user comes from the payload stored for that SKU, falling
            // back to the current user and then to an empty id. Other types use only the current
            // user.
            if (item.type.equals("cons")) {
                String auid = payloadStorage.retrieveUserFromPayload(purchase.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                br.setUserId(auid);
            } else {
                br.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            br.setProductType(item.getType());

            MRGSLog.vp("billing params2Send = " + br.build());
            // The SKU is marked pending before the request is queued, so a restore replaying the
            // same SKU in the meantime sends no second receipt.
            pendingReceiptSkus.add(purchase.getSku());
            MRGSTransferManager.addToSendingBuffer(br);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * The failure is logged and sent through MRGSPayLog before the delegate hears of it. With a
     * null item the result has an empty SKU, payloadStorage is asked with null, and the payload
     * falls back to an empty string.
     */
    private void reportPurchaseFailure(MRGSError error, @Nullable MRGSBillingProduct item) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = item != null ? item.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = SamsungBillingParamsFactory.toTransaction(item);

        Optional<String> payload = payloadStorage.getPayload(item != null ? item.getSku() : null);

        notifyFailedPurchase(new BankPurchaseResult(sku, item, transaction, error, payload.orElse("")));
    }

    private void notifySuccessfulPurchase(@NonNull Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        // An empty result does nothing and does not advance a restore. Otherwise the value is
        // taken out before being posted to the UI thread.
        if (!result.isPresent()) {
            return;
        }
        MRGSBillingEntities.MRGSBankPurchaseResult r = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(r);
            }
            pollNextRestore();
        });
    }

    private void notifyCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // Unlike the success and failure paths, this does not call pollNextRestore, so a
        // cancellation does not count toward a running restore.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void fetchUnconsumedPurchases(@NonNull JsonBillingProduct item, @NonNull ValidationResultV2 validationResult) {
        MRGSLog.function();
        // The getPurchases query runs on a background thread. PurchasesCallback brings the answer
        // back to handleUnconsumedPurchases together with the product and validation result.
        ThreadUtils.invokeInBackground(() -> InAppPurchaseLibrary.getPurchases(
                context,
                new PurchasesCallback(this, item, validationResult))
        );
    }

    /**
     * Runs after validation and takes the first owned purchase whose SKU matches; entries that
     * fail to parse are skipped. A null response, an error, a null array or no match each fail
     * with the product. A match that is already consumed is reported as a success at once;
     * otherwise it is consumed first.
     */
    void handleUnconsumedPurchases(JsonBillingProduct item, ValidationResultV2 validationResult, GraphResponse graphResponse) {
        if (graphResponse == null) {
            reportPurchaseFailure(MRGSBillingError.facebookError(
                    1,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"
            ), item);
            return;
        }

        FacebookRequestError error = graphResponse.getError();
        if (error != null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
            reportPurchaseFailure(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), item);
            return;
        }

        JSONArray jPurchases = graphResponse.getJSONArray();

        if (jPurchases == null) {
            reportPurchaseFailure(MRGSBillingError.facebookError(
                    1,
                    "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"
            ), item);
            return;
        }

        Purchase2 foundPurchase = null;
        for (int i = 0; i < jPurchases.length(); ++i) {
            try {
                Purchase2 p = Purchase2.fromJson(jPurchases.getJSONObject(i));
                if (item.getSku().equals(p.getSku())) {
                    foundPurchase = p;
                    break;
                }
            } catch (Throwable error1) {
                MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + error1);
            }
        }

        if (foundPurchase == null) {
            reportPurchaseFailure(MRGSBillingError.facebookError(
                    1,
                    "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"
            ), item);
            return;
        }

        if (foundPurchase.isConsumed()) {
            // Non-"cons" products are stored with the server answer under transaction id and
            // current user, so processPurchase can skip the receipt for this transaction later.
            if (!item.type.equals("cons")) {
                String transactionId = foundPurchase.getPaymentId();
                final String auid = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                JSONObject serverResponse = validationResult.getOriginalJson();
                transactionStorage.saveTransaction(new PurchaseRecord(transactionId, auid, serverResponse));
            }

            // buildPurchaseResult prefers the transaction kept by processPurchase when its id
            // matches the found purchase.
            notifySuccessfulPurchase(Optional.ofNullable(buildPurchaseResult(item, validationResult, foundPurchase, pendingPurchaseResult)));
        } else {
            consumePurchase(item, foundPurchase, validationResult);
        }
    }

    private void consumePurchase(@NonNull JsonBillingProduct item, @NonNull Purchase2 purchase, @NonNull ValidationResultV2 validationResult) {
        MRGSLog.function();
        // The token comes from the product entry, where processPurchase stored it, not from the
        // purchase argument.
        ThreadUtils.invokeInBackground(() -> InAppPurchaseLibrary.consumePurchase(
                context,
                item.purchaseToken,
                new ConsumeCallback(this, item, purchase, validationResult)
        ));
    }

    /**
     * On success this does the same as the consumed branch of handleUnconsumedPurchases:
     * non-"cons" purchases are recorded and success is reported. A null response or an error fails
     * with the product.
     */
    void handleConsumeResponse(JsonBillingProduct item, Purchase2 purchase, ValidationResultV2 validationResult, GraphResponse response) {
        if (response == null) {
            reportPurchaseFailure(MRGSBillingError.facebookError(
                    1,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null"
            ), item);
            return;
        }

        FacebookRequestError error = response.getError();
        if (error != null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
            reportPurchaseFailure(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), item);
            return;
        }

        if (!item.type.equals("cons")) {
            String transactionId = purchase.getPaymentId();
            final String auid = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            JSONObject serverResponse = validationResult.getOriginalJson();
            transactionStorage.saveTransaction(new PurchaseRecord(transactionId, auid, serverResponse));
        }

        notifySuccessfulPurchase(Optional.ofNullable(buildPurchaseResult(item, validationResult, purchase, pendingPurchaseResult)));
    }

    /**
     * If the pending result holds a BankTransaction whose id equals this purchase's payment id,
     * its transaction and payload are reused. Otherwise a new transaction is filled from the
     * purchase, with the purchase's own payload. For example, a pending "A" with found "A" is
     * reused, while a found "B" gets a fresh transaction. An empty pending result fails the
     * instanceof check. The validation data is merged in both cases.
     */
    @NonNull
    private BankPurchaseResult buildPurchaseResult(
            @NonNull MRGSBillingProduct item,
            @NonNull ValidationResultV2 validationResult,
            @NonNull Purchase2 purchase,
            @NonNull Optional<MRGSBillingEntities.MRGSBankPurchaseResult> lastSuccessfulPurchase
    ) {
        String sku = item.getSku();
        MRGSBillingEntities.MRGSBankTransaction transaction = lastSuccessfulPurchase.isPresent() ? lastSuccessfulPurchase.get().getTransaction() : null;
        final BankTransaction bankTransaction;
        String payload;

        if (transaction instanceof BankTransaction && transaction.getTransactionId().equals(purchase.getPaymentId())) {
            payload = (lastSuccessfulPurchase.get()).getDeveloperPayload();
            bankTransaction = (BankTransaction) transaction;
        } else {
            payload = purchase.getDeveloperPayload();
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(purchase.getPaymentId());
            bankTransaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            bankTransaction.setSignature(purchase.getSignedRequest());
            bankTransaction.setOriginalPurchaseTime(purchase.getPurchaseTime());
        }

        BillingUtils.mergeTransactionData(bankTransaction, validationResult);
        return new BankPurchaseResult(sku, item, bankTransaction, payload);
    }

    /**
     * Fetches the owned purchases for a restore and tags each with the type of its loaded product.
     */
    final static class OwnedPurchasesCollector implements Collector<List<Purchase2>> {
        private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";

        @NonNull
        private final Context context;
        @NonNull
        private final Map<String, JsonBillingProduct> products;
        private ResultCallback<List<Purchase2>> callback;

        public OwnedPurchasesCollector(@NonNull Context context, @NonNull Map<String, JsonBillingProduct> products) {
            this.context = context;
            this.products = products;
        }

        private void queryPurchases() {
            InAppPurchaseLibrary.getPurchases(context, new QueryPurchasesCallback(this));
        }

        @NonNull
        private List<Purchase2> parsePurchases(@NonNull JSONArray jsonPurchases) {
            List<Purchase2> purchases = new ArrayList<>();
            for (int i = 0; i < jsonPurchases.length(); ++i) {
                try {
                    Purchase2 purchase = Purchase2.fromJson(jsonPurchases.getJSONObject(i));
                    // A purchase whose SKU is not in the map throws here and is skipped by the
                    // catch, so the restore only sees purchases of loaded products.
                    purchase.setType(products.get(purchase.getSku()).getType());
                    purchases.add(purchase);
                } catch (Throwable error) {
                    MRGSLog.error(TAG + " error parse skuDetails: " + error);
                }
            }
            return purchases;
        }

        @Override
        public void collect(@NonNull ResultCallback<List<Purchase2>> callback) {
            // The callback must be stored before the query, because handleResponse reports through
            // it.
            this.callback = callback;
            queryPurchases();
        }

        void handleResponse(GraphResponse response) {
            if (response.getError() != null) {
                deliverError(response.getError());
            } else {
                deliverResults(response.getJSONArray());
            }
        }

        private void deliverResults(@Nullable JSONArray jsonArray) {
            if (jsonArray != null) {
                List<Purchase2> purchases = parsePurchases(jsonArray);
                callback.onSuccess(purchases);
            } else {
                // A null array counts as no purchases rather than an error, which leads
                // RestoreCallback to report completion immediately.
                callback.onSuccess(new ArrayList<>());
            }
        }

        private void deliverError(FacebookRequestError error) {
            MRGSLog.error(TAG + " error loading transactions. Response message: " + error);
            MRGSError billingError = MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage());
            callback.onFailed(billingError);
        }
    }

    /**
     * Queries the whole catalog and keeps every entry that parses. Each entry gets the type given
     * for its SKU in the request, or null if the SKU was not requested.
     */
    final static class ProductCollector implements Collector<List<JsonBillingProduct>> {
        private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";

        private final Context context;
        private final List<JsonBillingProduct> products;
        private final Map<String, String> productTypes = new TreeMap<>();
        private ResultCallback<List<JsonBillingProduct>> callback;

        public ProductCollector(@NonNull Context context, @NonNull MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.context = context;
            this.products = new ArrayList<>(request.getItems().size()); // Known number

            for (MRGSPair<String, String> pair : request.getItems()) {
                // If a SKU appears twice in the request, the last type wins.
                productTypes.put(pair.first, pair.second);
            }
        }

        private void deliverProducts(@Nullable JSONArray jsonArray) {
            if (jsonArray != null) {
                parseProducts(jsonArray);
            }
            // Success is reported even when the array is null, in which case the product list
            // stays empty.
            callback.onSuccess(products);
        }

        void queryCatalog() {
            InAppPurchaseLibrary.getCatalog(context, new CatalogCallback(this));
        }

        @Override
        public void collect(@NonNull ResultCallback<List<JsonBillingProduct>> callback) {
            this.callback = callback;
            queryCatalog();
        }

        void handleResponse(GraphResponse response) {
            if (response.getError() != null) {
                deliverError(response.getError());
            } else {
                deliverProducts(response.getJSONArray());
            }
        }

        private void parseProducts(@NonNull JSONArray jsonProducts) {
            for (int i = 0; i < jsonProducts.length(); ++i) {
                try {
                    JsonBillingProduct entry = JsonBillingProduct.fromJson(jsonProducts.getJSONObject(i));
                    // An entry that fails to parse is logged and dropped; it then shows up as
                    // invalid only if it was requested.
                    entry.setType(productTypes.get(entry.getSku()));
                    products.add(entry);
                } catch (Throwable error) {
                    MRGSLog.error(TAG + " error parse skuDetails: " + error);
                }
            }
        }

        private void deliverError(FacebookRequestError error) {
            MRGSLog.error(TAG + " error loading skuDetails. Response message: " + error);
            MRGSError billingError = MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage());
            callback.onFailed(billingError);
        }
    }
}
