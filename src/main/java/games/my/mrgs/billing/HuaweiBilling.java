/*
 * Implements the billing interface on top of the in-app purchase client (IapClient). It connects
 * lazily, loads product details in typed batches and launches purchases. It then forwards receipts
 * for server validation, consumes or confirms validated purchases, and replays owned purchases on
 * restore. Calls that need the service go through runWhenConnected, which queues them until the
 * environment check started by connectToService finishes. A purchase flows from startPurchase
 * through createPurchaseIntent to onPurchaseResult, then processPurchase and sendReceipt, then the
 * validation callbacks, and ends in a consume or owned-purchase check followed by a delegate
 * notification; every delegate call is posted to the UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ProductInfoWrapper;
import games.my.mrgs.billing.internal.ProductTypeParser;
import games.my.mrgs.billing.internal.PurchaseResultCallback;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

/**
 * The constructor is package-private, so create() is the public way to get an instance. The
 * implemented interfaces bring in the connection start, purchase screen result, lifecycle start
 * and validation callbacks.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiBilling extends MRGSBilling implements BillingConnectionStarter,
        PurchaseResultCallback,
        OnStartListener,
        OnPurchaseValidationListener {
    private static final String TAG = "h";

    /**
     * Maximum number of product ids sent in one product info request; enqueueBatches cuts each
     * type's id list into chunks of this size.
     */
    private static final int BATCH_SIZE = 350;
    /**
     * Price-type codes passed to setPriceType on product and owned-purchase requests;
     * ProductInfoLoader maps the request's "cons", "noncons" and "subs" strings to them, and
     * OwnedPurchasesRestorer queries them in this order.
     */
    private static final int PRODUCT_TYPE_CONS = 0;
    private static final int PRODUCT_TYPE_NONCONS = 1;
    private static final int PRODUCT_TYPE_SUBS = 2;

    /**
     * Holds the developer payload per product id from startPurchase, so failure, pending and
     * success results, and the receipt's user id for consumables, can be filled in later.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Caches validated transactions, with server time supplied as a long; onAcknowledgeOwned saves
     * records here and onPurchaseDataReceived looks them up to avoid sending a receipt for the
     * same transaction again.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage(
            () -> (long) MRGService.getInstance().getServerTime()
    );
    /**
     * Skus whose receipt is queued for validation. sendReceipt skips a sku already listed, and
     * requestSuccess or requestFail remove it, or clear the whole list when the sku is unknown, so
     * it can be sent again.
     */
    private final List<String> sentSkus = Collections.synchronizedList(new ArrayList<>());

    @NonNull
    private final IapClient iapClient;
    /**
     * Loaded products keyed by sku, filled by addProduct after a finished products request and
     * read through findProduct at every purchase step.
     */
    private final Map<String, ProductInfoWrapper> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases being replayed by a restore; package-visible so RestoreListener can fill it,
     * and shortened by one entry for each handled purchase in onPurchaseHandled.
     */
    final ConcurrentLinkedQueue<PurchaseResultInfo> pendingRestores = new ConcurrentLinkedQueue<>();
    /**
     * Work waiting for the connection attempt; runPendingRunnables drains it whether the attempt
     * succeeds or fails.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    /**
     * Last environment check result, stored even when its return code is not 0, so sendReceipt can
     * attach its carrier id; null until the first result arrives.
     */
    @Nullable
    private IsEnvReadyResult envReadyResult = null;

    /**
     * connected becomes true only when isEnvReady returns code 0; connecting is true while that
     * check is in flight, which keeps connectToService from starting a second one.
     */
    private boolean connected;
    private boolean connecting;
    /**
     * When set, each successful products load is followed by restoreTransaction in
     * notifyProductsLoaded.
     */
    private boolean autoRestore;
    /**
     * Keeps restores from overlapping; volatile because it is written by restoreTransaction, by
     * UI-thread notifications and by the restore listener.
     */
    volatile boolean restoring;

    /**
     * Empty until setDelegate; every notify method skips the delegate call while it is empty.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * The last request passed to startPurchase; cancels, screen errors and validation failures
     * without a sku recover the product id and payload from it.
     */
    private Optional<MRGSBankPurchaseRequest> purchaseRequest = Optional.empty();
    /**
     * Result built when a receipt is sent; buildPurchaseResult reuses its transaction and payload
     * when its order id matches the validated purchase.
     */
    private Optional<MRGSBankPurchaseResult> pendingPurchase = Optional.empty();

    /**
     * Uses the application context for the client and calls enablePendingPurchase before any
     * request is made, so purchase state 3 can reach completePurchase.
     */
    @VisibleForTesting
    HuaweiBilling() {
        MRGSLog.d(TAG + " init");
        iapClient = Iap.getIapClient(MRGService.getAppContext());
        iapClient.enablePendingPurchase();
    }

    @NonNull
    public static HuaweiBilling create() {
        return new HuaweiBilling();
    }

    /**
     * Clears both flags so the next connectToService retries, then still runs the queued work so
     * no waiting caller is left without an answer; an isBillingAvailable callback, for example,
     * receives false.
     */
    private void onConnectionFailed(@NonNull Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;
        MRGSLog.d(TAG + " connection failed, case: " + e);
        runPendingRunnables();
    }

    /**
     * The queue is copied and cleared before posting, so work added while these run stays queued
     * for the next drain; each runnable is posted to the UI thread.
     */
    private void runPendingRunnables() {
        final LinkedList<Runnable> runnables = new LinkedList<>(pendingRunnables);
        pendingRunnables.clear();

        while (!runnables.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(runnables.poll());
        }
    }

    /**
     * Builds the cancel result from the current purchaseRequest, falling back to an empty sku and
     * payload when there is none. notifyPurchaseCancelled, unlike the success, pending and failure
     * notifications, does not call onPurchaseHandled, so a cancel never advances a restore.
     */
    private void reportUserCancel() {
        MRGSLog.function();

        BillingProduct product = null;

        if (purchaseRequest.isPresent()) {
            product = new BillingProduct(purchaseRequest.get().getProductId());
        }

        final String productSku = product != null ? product.getSku() : "";

        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        Optional<String> developerPayload;

        if (purchaseRequest.isPresent()) {
            developerPayload = purchaseRequest.get().getDeveloperPayload();
        } else {
            developerPayload = Optional.of("");
        }

        // Covers a payload Optional that is null as well as one that is empty, so get() below
        // always has a value.
        if (developerPayload == null || !developerPayload.isPresent()) {
            developerPayload = Optional.of("");
        }

        notifyPurchaseCancelled(new BankPurchaseResult(productSku, product, error, developerPayload.get()));
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        this.autoRestore = autoRestore;
    }

    /**
     * Passes an empty payload so that the null-sku check in buyItem(sku, payload) applies.
     */
    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, "");
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // A new list, so callers cannot change the products map through it.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // Empty, and so null here, when the sku is null or was never loaded.
        final Optional<ProductInfoWrapper> productWrapper = findProduct(sku);

        return productWrapper.orElse(null);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        // Reports the current flag only; unlike the callback overload it never starts a
        // connection.
        return isServiceConnected();
    }

    @Override
    public void onStart() {
        MRGSLog.function();
        connectToService();
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        final StartIapActivityReq req = new StartIapActivityReq();
        req.setType(2);

        // Uses a client bound to the given activity; the screen opens only when the request
        // succeeds with a non-null result, and failures are only logged.
        Iap.getIapClient(activity)
            .startIapActivity(req)
            .addOnSuccessListener(result -> startIapActivity2(activity, result))
            .addOnFailureListener(HuaweiBilling::onStartIapActivityFailed);
    }

    @Override
    public void requestFail(int statusCode, String statusText, String skuId, MRGSMap parametrs) {
        // When validation returns no sku, the sku of the current purchase request is used. A
        // loaded sku is released from sentSkus so its receipt can be sent again; an unknown one
        // clears the whole list.
        if (skuId == null) {
            if (purchaseRequest.isPresent()) {
                skuId = purchaseRequest.get().getProductId();
            } else {
                skuId = null;
            }
        }
        final Optional<ProductInfoWrapper> item = findProduct(skuId);

        if (item.isPresent()) {
            sentSkus.remove(skuId);
        } else {
            sentSkus.clear();
        }

        reportFailure(
                MRGSBillingError.MRGSBillingError(statusCode, statusText),
                item.isPresent() ? item.get() : null,
                false
        );
    }

    @Override
    public void requestProductsInfo(MRGSBankProductsRequest products) {
        MRGSLog.function();

        // Records the diagnostic call before anything else. An empty request fails at once with
        // code 3 without connecting; otherwise ProductInfoLoader runs once connected and
        // ProductsRequestListener stores the results and notifies the delegate.
        final BillingDiagnostic proxy = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        proxy.loadProducts();

        if (products.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(
                            3, "productsRequest with empty products"
                    )
            ));

            return;
        }

        runWhenConnected(() -> {
            final ProductInfoLoader.ProductInfoListener listener = new ProductsRequestListener(this, products);
            new ProductInfoLoader(products, iapClient, listener).queryNextBatch();
        });
    }

    @Override
    public void requestSuccess(@NonNull ValidationResultV2 validationResult, @NonNull MRGSMap parametrs) {
        // Validation success. A sku that is not loaded becomes a code 3 failure and clears
        // sentSkus; a known sku is released from sentSkus and continues to the consume or
        // ownership check.
        MRGSLog.d(TAG + " requestSuccess answer: " + validationResult.getMessage());

        final String productId = validationResult.getProductId();
        ProductInfoWrapper wrapper = findProduct(productId).orElse(null);

        if (wrapper == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown sku: " + productId
            );
            sentSkus.clear();

            reportFailure(error, new BillingProduct(productId), false);

            return;
        }

        sentSkus.remove(productId);
        dispatchValidatedPurchase(wrapper, validationResult);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        // Needs loaded products and no restore in progress, and neither early return calls the
        // delegate. The restore runs in the background once connected and ends in
        // notifyRestoreCompleted: directly when there are no owned purchases, or when
        // onPurchaseHandled empties pendingRestores.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // Set before the connection wait so a second call made during that wait is rejected.
        restoring = true;
        runWhenConnected(() -> ThreadUtils.invokeInBackground(() -> {
            // Cleared inside the background task so entries left by an earlier failed restore do
            // not count toward this one.
            pendingRestores.clear();
            new OwnedPurchasesRestorer(iapClient, new RestoreListener(this)).queryNextType();
        }));
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();

        // A null sku fails at once with code 3 and leaves purchaseRequest unchanged.
        if (sku == null) {
            reportFailure(
                    MRGSBillingError.MRGSBillingError(
                            3, "Sku can not be null"
                    ),
                    null, false
            );

            return;
        }

        startPurchase(new MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        // Answers at once on the caller's thread when already connected; otherwise it answers on
        // the UI thread after the connection attempt, with false if the attempt failed.
        if (isServiceConnected()) {
            if (callback != null) {
                callback.onAvailable(isServiceConnected());
            }

            return;
        }
        runWhenConnected(() -> MRGSThreadUtil.runOnUiThread(() -> {
            if (callback != null) {
                callback.onAvailable(isServiceConnected());
            }
        }));
    }

    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);

        // Starts at most one environment check. While one is running, or after success, further
        // calls do nothing, and queued work waits for the running check.
        if (!connected && !connecting) {
            connecting = true;

            iapClient.isEnvReady(true)
                    .addOnSuccessListener(this::onEnvReadyResult)
                    .addOnFailureListener(this::onConnectionFailed);
        }
    }

    private void dispatchValidatedPurchase(@NonNull ProductInfoWrapper product, @NonNull ValidationResultV2 validationResult) {
        MRGSLog.function(true);

        // Products typed "cons" are consumed after validation; every other type is only looked up
        // among the owned purchases and recorded.
        if (product.getType().equals("cons")) {
            queryOwnedPurchases(product, validationResult);
        } else {
            queryOwnedForAcknowledge(product, validationResult);
        }
    }

    @MainThread
    private void onPurchaseHandled() {
        // Counts one handled purchase while a restore runs: each success, pending or failure
        // notification removes one entry, and the removal that empties the queue ends the restore.
        // Three restored purchases give three polls, and the third triggers
        // notifyRestoreCompleted; outside a restore it does nothing.
        if (restoring) {
            pendingRestores.poll();
            if (pendingRestores.isEmpty()) {
                restoring = false;
                notifyRestoreCompleted();
            }
        }
    }

    private boolean isServiceConnected() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    private void onEnvReadyResult(@NonNull IsEnvReadyResult result) {
        this.connecting = false;
        // Return code 0 means connected; any other code leaves the service disconnected, and
        // queued work runs in both cases.
        this.connected = result.getReturnCode() == 0;
        this.envReadyResult = result;

        if (!connected) {
            final Status status = result.getStatus();
            // Status can be null, in which case code -1 and a fixed message are logged.
            final int code = status != null ? status.getStatusCode() : -1;
            final String message = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }
        runPendingRunnables();
    }

    private void addProduct(@NonNull ProductInfoWrapper item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // Replaces any earlier entry for the same sku, so loading products again refreshes their
        // details.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest product) {
        // A null request fails at once with code 3; otherwise it takes the same path as
        // buyItem(sku, payload).
        if (product == null) {
            reportFailure(
                    MRGSBillingError.MRGSBillingError(
                            3, "MRGSBankPurchaseRequest can not be null"
                    ),
                    null, false
            );

            return;
        }

        startPurchase(product);
    }

    private void startPurchase(@NonNull MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Set before the checks below so their failure reports and later callbacks can find the
        // sku. The checks run in order, and each ends in a failure report: the sku must be loaded,
        // an activity must exist, a user must be logged in, and the payload must fit in 255 bytes.
        purchaseRequest = Optional.of(request);

        // Captured now, before any connection wait, and used later to start the purchase screen.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final Optional<ProductInfoWrapper> item = findProduct(request.getProductId());

        if (!item.isPresent()) {
            reportFailure(
                    MRGSBillingError.MRGSBillingError(
                            3, "Invalid SKU: " + request.getProductId()
                    ),
                    new BillingProduct(request.getProductId()), false
            );

            return;
        }

        final ProductInfoWrapper wrapper = item.get();

        if (activity == null) {
            reportFailure(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: activity is null"), wrapper, false);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportFailure(MRGSBillingError.unknownUser(), wrapper, false);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);

        if (developerPayload != null) {
            // The limit counts bytes in the platform default charset, not characters: with
            // Android's UTF-8 default, 200 Cyrillic letters make 400 bytes and are rejected.
            final byte[] identifier = developerPayload.getBytes();

            if (identifier.length > 255) {
                reportFailure(
                        MRGSBillingError.MRGSBillingError(1,
                        "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                        wrapper, false
                );
                return;
            }
        }

        // Stored under the product id before connecting, so the result and receipt steps can read
        // it back.
        payloadStorage.putPayload(request.getProductId(), developerPayload);

        // Once connected, this runs on the UI thread: it logs the event, builds the intent request
        // from the sku, the price type parsed from the product's type string and the optional
        // payload, and passes the result to onPurchaseIntentCreated.
        runWhenConnected(() -> {
            MRGSLog.d(TAG + " call createPurchaseIntent");
            BillingMetrics.logPurchasingEvent();

            final PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(wrapper.sku);
            req.setPriceType(ProductTypeParser.parseProductType(wrapper.type));

            if (request.hasDeveloperPayload()) {
                req.setDeveloperPayload(request.getDeveloperPayload().get());
            }

            iapClient.createPurchaseIntent(req)
                    .addOnSuccessListener(result -> onPurchaseIntentCreated(wrapper, activity, result))
                    .addOnFailureListener(e -> onCreatePurchaseIntentFailed(wrapper, e));
        });
    }

    /**
     * The result's status carries the resolution that opens the purchase screen, and it is handed
     * to the proxy activity wrapped in StatusFix. A null result, a null status or a status without
     * a resolution each end in a code 1 failure.
     */
    private void onPurchaseIntentCreated(ProductInfoWrapper wrapper, Activity activity, PurchaseIntentResult result) {
        MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");

        if (result == null) {
            MRGSLog.d(TAG + " result is null");
            reportFailure(MRGSBillingError.HuaweiError(
                    1, "result is null"
            ), wrapper, false);

            return;
        }

        final Status status = result.getStatus();
        if (status != null) {
            if (status.hasResolution()) {
                HuaweiBillingProxyActivity.start(activity, new StatusFix(status));
            } else {
                MRGSLog.d(TAG + " resolution intent is null");
                reportFailure(MRGSBillingError.HuaweiError(
                        1, "resolution intent is null"
                ), wrapper, false);
            }
        } else {
            MRGSLog.d(TAG + " status is null");
            reportFailure(MRGSBillingError.HuaweiError(
                    1, "status is null"
            ), wrapper, false);
        }
    }

    private void onCreatePurchaseIntentFailed(ProductInfoWrapper wrapper, Exception e) {
        MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);

        // Uses the exception message as the error text, with code 1.
        reportFailure(MRGSBillingError.HuaweiError(
                1, e.getMessage()
        ), wrapper, false);
    }

    private void runWhenConnected(Runnable runnable) {
        // When connected, the work is posted to the UI thread at once; otherwise it is queued and
        // an attempt is started, so it runs after the attempt whatever the outcome.
        if (isServiceConnected()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            pendingRunnables.add(runnable);
            connectToService();
        }
    }

    private void notifyProductsLoaded(final MRGSBankProductsResponse productsResponse) {
        // The delegate is called first, then an automatic restore if enabled, both on the UI
        // thread.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(productsResponse);
            }
            if (autoRestore) {
                restoreTransaction();
            }
        });
    }

    private void notifyPurchaseSuccess(@NonNull Optional<MRGSBankPurchaseResult> purchaseResult) {
        // An empty result causes no delegate call and no restore progress.
        if (!purchaseResult.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult result = purchaseResult.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }
            onPurchaseHandled();
        });
    }

    /**
     * Pending results also count as handled toward a running restore.
     */
    private void notifyPendingPurchase(final MRGSBankPurchaseResult bankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(bankPurchaseResult);
            }
            onPurchaseHandled();
        });
    }

    private void notifyProductsError(final MRGSBankProductsResponse result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(result);
            }
        });
    }

    private void notifyPurchaseFailed(final MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            onPurchaseHandled();
        });
    }

    /**
     * Package-visible so RestoreListener can end a restore that found nothing.
     */
    final void notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void notifyPurchaseCancelled(final MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(purchaseResult);
            }
        });
    }

    @NonNull
    private Optional<ProductInfoWrapper> findProduct(final String contentString) {
        MRGSLog.function();
        final ProductInfoWrapper item;

        // Empty for a null sku or one not in the map; the null test matters because
        // ConcurrentHashMap.containsKey throws on a null key.
        if (contentString != null && products.containsKey(contentString)) {
            item = products.get(contentString);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        MRGSLog.d("getProductInfoInternal item is: " + null);
        return Optional.empty();
    }

    /**
     * Used when the owned-purchases query that precedes consuming fails.
     */
    private void onConsumeBoughtItemFailed(ProductInfoWrapper product, Exception e) {
        reportFailure(MRGSBillingError.HuaweiError(
                1, "consumeBoughtItemAsync(item), failed: " + e
        ), product, false);
    }

    /**
     * An owned purchase parsed from JSON, keeping the raw string and signature because
     * buildPurchaseResult copies them into a new transaction. Its name matches the internal
     * PurchaseRecord stored in transactionStorage, which is why that type is written with its full
     * package name.
     */
    final static class PurchaseRecord {
        final String rawData;
        final String signature;
        final InAppPurchaseData purchaseData;

        /**
         * The InAppPurchaseData constructor parses rawData and throws JSONException on malformed
         * input, so callers wrap construction in try/catch.
         */
        PurchaseRecord(@NonNull String rawData, @NonNull String signature) throws JSONException {
            this.rawData = rawData;
            this.signature = signature;
            this.purchaseData = new InAppPurchaseData(rawData);
        }

        public String getProductId() {
            return purchaseData.getProductId();
        }

        public int getPurchaseState() {
            return purchaseData.getPurchaseState();
        }

        public String getPurchaseToken() {
            return purchaseData.getPurchaseToken();
        }
    }

    /**
     * First step of consuming: in the background, fetches the owned purchases of the product's
     * price type so the product's purchase token can be found.
     */
    private void queryOwnedPurchases(final ProductInfoWrapper product, final ValidationResultV2 response) {
        MRGSLog.function();

        ThreadUtils.invokeInBackground(() -> {
            final OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(ProductTypeParser.parseProductType(product.type));

            iapClient.obtainOwnedPurchases(req)
                    .addOnSuccessListener(result -> onOwnedPurchasesLoaded(product, response, result))
                    .addOnFailureListener(e -> onConsumeBoughtItemFailed(product, e));
        });
    }

    private void onOwnedPurchasesLoaded(ProductInfoWrapper product, ValidationResultV2 response, OwnedPurchasesResult result) {
        // The item, data and signature lists are read as parallel: index i of each belongs to the
        // same purchase. The first item equal to the sku ends the loop even if parsing fails, and
        // a missing record or empty result becomes a code 1 failure.
        if (result != null && result.getInAppPurchaseDataList() != null) {
            PurchaseRecord record = null;

            for (int i = 0; i < result.getInAppPurchaseDataList().size(); ++i) {
                if (product.sku.equals(result.getItemList().get(i))) {
                    try {
                        final String purchaseData = result.getInAppPurchaseDataList().get(i);
                        final String inAppDataSignature = result.getInAppSignature().get(i);
                        record = new PurchaseRecord(purchaseData, inAppDataSignature);
                    } catch (Exception e) {
                        MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                    }
                    break;
                }
            }

            if (record != null) {
                consumePurchase(product, record, response);
            } else {
                final MRGSError error = MRGSBillingError.HuaweiError(
                        1, "inAppPurchaseData, inAppPurchaseData is null "
                );
                reportFailure(error, product, false);
            }
        } else {
            final MRGSError error = MRGSBillingError.HuaweiError(
                    1, "consumeBoughtItemAsync(item), failed: result is empty"
            );
            reportFailure(error, product, false);
        }
    }

    /**
     * Consumes by the owned record's purchase token in the background; success builds and sends
     * the purchase result.
     */
    private void consumePurchase(@NonNull ProductInfoWrapper product, @NonNull PurchaseRecord purchaseRecord, @NonNull ValidationResultV2 result) {
        MRGSLog.function();

        ThreadUtils.invokeInBackground(() -> {
            final ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(purchaseRecord.getPurchaseToken());

            iapClient.consumeOwnedPurchase(req)
                    .addOnSuccessListener(response -> onPurchaseConsumed(product, result, purchaseRecord, response))
                    .addOnFailureListener(e -> onConsumeFailed(product, e));
        });
    }

    private void onPurchaseConsumed(ProductInfoWrapper product, ValidationResultV2 result, PurchaseRecord purchaseRecord, ConsumeOwnedPurchaseResult response) {
        MRGSLog.d(TAG + " consumeOwnedPurchase success");

        // The consume response is not inspected; reaching the success listener counts as consumed.
        final BankPurchaseResult purchaseResult = buildPurchaseResult(product, result, purchaseRecord, pendingPurchase);
        notifyPurchaseSuccess(Optional.ofNullable(purchaseResult));
    }

    private void onConsumeFailed(ProductInfoWrapper product, Exception e) {
        MRGSLog.d(TAG + " consumeOwnedPurchase failed: " + e.getMessage());

        reportFailure(MRGSBillingError.HuaweiError(
                1, e.getMessage()
        ), product, false);
    }

    @NonNull
    private BankPurchaseResult buildPurchaseResult(
            @NonNull MRGSBillingProduct productWrapper,
            @NonNull ValidationResultV2 result,
            @NonNull PurchaseRecord purchaseRecord,
            @NonNull Optional<MRGSBankPurchaseResult> pendingPurchase
    ) {
        // If the pending purchase holds a BankTransaction with the same order id, its transaction
        // and payload are reused; otherwise a new transaction is built from the owned record and
        // the record's own payload. Pending "A1" and record "A1" reuse the pending one, while
        // record "B2" builds a new one; validation data is merged in either way.
        final String productSku = productWrapper.getSku();
        final MRGSBankTransaction pendingTransaction = pendingPurchase.isPresent() ? pendingPurchase.get().getTransaction() : null;
        final String recordOrderId = purchaseRecord.purchaseData.getOrderID();
        final BankTransaction transaction;
        final String developerPayload;

        // pendingPurchase can be left from an earlier purchase; comparing order ids keeps it from
        // being attached to a different one.
        if (
            pendingTransaction instanceof BankTransaction &&
            pendingTransaction.getTransactionId().equals(recordOrderId)
        ) {
            developerPayload = pendingPurchase.get().getDeveloperPayload();
            transaction = (BankTransaction) pendingTransaction;
        } else {
            developerPayload = purchaseRecord.purchaseData.getDeveloperPayload();

            transaction = new BankTransaction();
            transaction.setTransactionId(recordOrderId);
            transaction.setOriginalPurchaseTime(purchaseRecord.purchaseData.getPurchaseTime());
            transaction.setRawPurchaseResult(purchaseRecord.rawData);
            transaction.setSignature(purchaseRecord.signature);
        }

        BillingUtils.mergeTransactionData(transaction, result);

        return new BankPurchaseResult(productSku, productWrapper, transaction, developerPayload);
    }

    /**
     * Path for types other than "cons": in the background, fetches owned purchases of the
     * product's price type, and the validated purchase is reported only if it is found among them.
     */
    private void queryOwnedForAcknowledge(@NonNull final ProductInfoWrapper product, @NonNull final ValidationResultV2 result) {
        MRGSLog.function();

        ThreadUtils.invokeInBackground(() -> {
            final OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(ProductTypeParser.parseProductType(product.type));

            iapClient.obtainOwnedPurchases(req)
                    .addOnSuccessListener(response -> onAcknowledgeOwned(product, result, response))
                    .addOnFailureListener(e -> onAcknowledgeFailed(product, e));
        });
    }

    private void onAcknowledgeOwned(ProductInfoWrapper product, ValidationResultV2 result, OwnedPurchasesResult response) {
        // Unlike the consume path, every entry is parsed, entries that fail to parse are skipped,
        // and the first one with a matching product id is used. If none matches, the method
        // returns and no delegate callback follows; a state other than 0 fails with that state as
        // the error code.
        if (response != null && response.getInAppPurchaseDataList() != null) {
            final List<PurchaseRecord> purchaseRecords = new ArrayList<>();

            for (int i = 0; i < response.getInAppPurchaseDataList().size(); ++i) {
                try {
                    final String purchaseData = response.getInAppPurchaseDataList().get(i);
                    final String inAppDataSignature = response.getInAppSignature().get(i);

                    final PurchaseRecord record = new PurchaseRecord(purchaseData, inAppDataSignature);
                    purchaseRecords.add(record);
                } catch (Exception e) {
                    MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                }
            }

            Optional<PurchaseRecord> purchaseRecord = MRGSCollections.find(
                    purchaseRecords, product.sku, (item, sku) -> item.getProductId().equals(sku)
            );

            if (!purchaseRecord.isPresent()) {
                return;
            }

            final PurchaseRecord record = purchaseRecord.get();

            if (record.getPurchaseState() == 0) {
                // Saving the validation's transaction id, current user and JSON lets a later
                // onPurchaseDataReceived for the same transaction and user skip the receipt.
                transactionStorage.saveTransaction(new games.my.mrgs.billing.internal.PurchaseRecord(
                    result.getTransactionId(),
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""),
                    result.getOriginalJson()
                ));

                final BankPurchaseResult bankPurchaseResult = buildPurchaseResult(
                        product, result, record, pendingPurchase
                );
                notifyPurchaseSuccess(Optional.ofNullable(bankPurchaseResult));
            } else {
                reportFailure(MRGSBillingError.HuaweiError(
                        record.getPurchaseState(), "onAcknowledgePurchaseResponse, state: " + record.getPurchaseState()
                ), product, false);
            }
        } else {
            reportFailure(MRGSBillingError.HuaweiError(
                    1, "acknowledgeBoughtItemAsync, failed: result is empty"
            ), product, false);
        }
    }

    private void onAcknowledgeFailed(ProductInfoWrapper product, Exception e) {
        reportFailure(MRGSBillingError.HuaweiError(
                1, "acknowledgeBoughtItemAsync, failed: " + e
        ), product, false);
    }

    /**
     * Every failure ends here. It logs, sends the error text to the server unless raw is true
     * (every call in this class passes false) and attaches the payload stored for the product's
     * sku. notifyPurchaseFailed then also advances a running restore; a null product gives an
     * empty sku and a payload lookup with a null key.
     */
    private void reportFailure(MRGSError billingError, @Nullable MRGSBillingProduct product, boolean raw) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + billingError.getErrorText(), product);

        if (!raw) {
            MRGSPayLog.instance().sendToServer(billingError.getErrorText());
        }

        final String productSku = product != null ? product.getSku() : "";
        final MRGSBillingEntities.MRGSBankTransaction tx = SamsungBillingParamsFactory.toTransaction(product);
        final Optional<String> developerPayload = payloadStorage.getPayload(product != null ? product.getSku() : null);

        notifyPurchaseFailed(new BankPurchaseResult(
                productSku, product, tx, billingError, developerPayload.orElse("")
        ));
    }

    @Override
    public void onPurchaseResult(int resultCode, @Nullable PurchaseResultInfo data) {
        MRGSLog.function();

        // Code 0 with data continues in the background and 60000 is handled as a user cancel.
        // Anything else, including code 0 without data, becomes a failure carrying the code and
        // the data's message or "unknown".
        if (resultCode == 0 && data != null) {
            BillingMetrics.logPurchasedEvent();
            processPurchaseAsync(data);
        } else if (resultCode == 60000) {
            BillingMetrics.logCanceledEvent();
            reportUserCancel();
        } else {
            BillingMetrics.logFailedEvent();
            reportPurchaseError(resultCode, "" + (data != null ? data.getErrMsg() : "unknown"));
        }
    }

    private void processPurchaseAsync(@NonNull PurchaseResultInfo data) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> processPurchase(data));
    }

    /**
     * Called both for a fresh purchase screen result and, by RestoreListener, for each owned
     * purchase; in both cases a parse failure is reported against whatever sku purchaseRequest
     * holds, and any other state fails with code 0.
     */
    private void processPurchase(@NonNull PurchaseResultInfo data) {
        MRGSLog.function();

        final InAppPurchaseData purchaseData;

        try {
            purchaseData = new InAppPurchaseData(data.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);

            final String productSku = purchaseRequest.isPresent() ? purchaseRequest.get().getProductId() : "";
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "" + e);
            reportFailure(error, getProductInfo(productSku), false);

            return;
        }

        // State 0 is a completed purchase; an unset state and state 3 are reported as pending
        switch (purchaseData.getPurchaseState()) {
            case 0: {
                onPurchaseDataReceived(purchaseData, data);
                break;
            }
            case Integer.MIN_VALUE:
            case 3:
                completePurchase(purchaseData, data);
                break;
            default:
                reportFailure(MRGSBillingError.MRGSBillingError(
                    0, "proceedPurchase state: " + purchaseData.getPurchaseState()
                ), getProductInfo(purchaseData.getProductId()), false);
        }
    }

    /**
     * Builds a minimal transaction with only order id and signature; an unloaded sku falls back to
     * a bare BillingProduct.
     */
    private void completePurchase(@NonNull InAppPurchaseData purchaseData, @NonNull PurchaseResultInfo data) {
        final BankTransaction tx = new BankTransaction();
        tx.setTransactionId(purchaseData.getOrderID());
        tx.setSignature(data.getInAppDataSignature());

        final String productSku = purchaseData.getProductId();
        final Optional<ProductInfoWrapper> item = findProduct(productSku);
        MRGSBillingProduct productWrapper = item.isPresent() ? item.get() : new BillingProduct(productSku);
        final String developerPayload = payloadStorage.getPayload(productSku).orElse("");

        notifyPendingPurchase(new BankPurchaseResult(productSku, productWrapper, tx, developerPayload));
    }

    /**
     * Writes order id, raw data and token onto the shared wrapper in the products map. If
     * transactionStorage finds a record for this order id and current user, its data is merged and
     * success is sent without validation; otherwise the result goes to pendingPurchase and the
     * receipt is sent. An unloaded sku fails with code 3.
     */
    private void onPurchaseDataReceived(@NonNull InAppPurchaseData purchaseData, @NonNull PurchaseResultInfo resultInfo) {
        MRGSLog.function();

        final String productSku = purchaseData.getProductId();
        final Optional<ProductInfoWrapper> optionalItem = findProduct(productSku);

        if (optionalItem.isPresent()) {
            final ProductInfoWrapper product = optionalItem.get();

            product.transactionId = purchaseData.getOrderID();
            product.rawPurchaseInfo = resultInfo.getInAppPurchaseData();

            final String currentPurchaseToken = purchaseData.getPurchaseToken();
            product.purchaseToken = currentPurchaseToken;

            final String purchaseDataString = resultInfo.getInAppPurchaseData();
            final String dataSignature = resultInfo.getInAppDataSignature();
            final String payload = payloadStorage.getPayload(productSku).orElse("");

            logPurchaseData(purchaseDataString, dataSignature, payload);

            final BankTransaction tx = new BankTransaction();
            tx.setTransactionId(purchaseData.getOrderID());
            tx.setRawPurchaseResult(purchaseDataString);
            tx.setSignature(dataSignature);
            tx.setOriginalPurchaseTime(purchaseData.getPurchaseTime());

            final Optional<MRGSBankPurchaseResult> purchaseResultOptional = Optional.of(
                    new BankPurchaseResult(product.getSku(), product, tx, payload)
            );

            final String transactionId = tx.getTransactionId();
            final String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            final games.my.mrgs.billing.internal.PurchaseRecord record = transactionStorage.findValidTransaction(transactionId, currentUserId);

            if (record != null) {
                BillingUtils.mergeTransactionData(tx, new ValidationResultV2(record));
                notifyPurchaseSuccess(purchaseResultOptional);
            } else {
                // Set before sendReceipt so buildPurchaseResult can match it when the validation
                // answer comes back.
                pendingPurchase = purchaseResultOptional;
                sendReceipt(purchaseData, resultInfo, product, payload);
            }
        } else {
            final MRGSError billingError = MRGSBillingError.MRGSBillingError(
                    3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"
            );
            reportFailure(billingError, getProductInfo(productSku), false);
        }
    }

    private void logPurchaseData(final String purchaseData, final String dataSignature, final String payload) {
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("dataSignature = " + dataSignature);
        MRGSLog.d("payload = " + payload);
    }

    private void sendReceipt(@NonNull InAppPurchaseData purchaseData, @NonNull PurchaseResultInfo resultInfo, ProductInfoWrapper product, String payload) {
        // Does nothing while a receipt for this sku awaits validation, so a repeated result is not
        // sent twice. The receipt wraps signature and raw data as JSON and is queued on the
        // transfer buffer rather than sent directly.
        if (!sentSkus.contains(purchaseData.getProductId())) {
            final String purchaseReceipt = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject("signature", resultInfo.getInAppDataSignature())
                    .addObject("data", resultInfo.getInAppPurchaseData()));
            long priceMicro = product.getProductInfo().getMicrosPrice();
            String priceCurrency = product.getProductInfo().getCurrency();

            final MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);

            // Micro-units are used when both price and currency are present, so 990000 micros
            // become 0.99; otherwise the product's price field is used.
            if (priceMicro > 0 && !MRGSStringUtils.isEmpty(priceCurrency)) {
                receipt.setPrice(priceMicro * 1e-6, priceCurrency);
            } else {
                receipt.setPrice(product.price);
            }

            receipt.setProductDescription(product.description)
                    .setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(purchaseReceipt)
                    .setTransactionId(purchaseData.getOrderID())
                    .setDeveloperPayload(payload)
                    .setBilling("huawei");


            // The carrier id is attached only when the stored environment check has a non-empty
            // one.
            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                receipt.setCarrierId(envReadyResult.getCarrierId());
            }

            // For consumables the user id is the one stored with the sku's payload, then the
            // current user, then an empty string; other types use the current user or an empty
            // string.
            if (product.type.equals("cons")) {
                receipt.setUserId(payloadStorage.retrieveUserFromPayload(product.getSku())
                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                receipt.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            receipt.setProductType(product.type);

            receipt.setHuaweiPurchaseInfo(product.sku, purchaseData.getOrderID(),
                    product.type, priceMicro,
                    product.getCurrency()
            );

            MRGSLog.d("billing params2Send = " + receipt.build());

            // Marked only after the receipt is built, and stays marked until a validation callback
            // removes it.
            sentSkus.add(product.getSku());
            MRGSTransferManager.addToSendingBuffer(receipt);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * Errors from the purchase screen carry no sku, so the product comes from the current
     * purchaseRequest; an absent or unloaded sku gives a null product.
     */
    private void reportPurchaseError(int errorCode, String message) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);

        final Optional<ProductInfoWrapper> item = findProduct(
                purchaseRequest.isPresent() ? purchaseRequest.get().getProductId() : ""
        );

        reportFailure(
                MRGSBillingError.HuaweiError(errorCode, message),
                item.orElse(null), false
        );
    }

    /**
     * Has no effect for this billing.
     */
    @Override
    public void redeemPromoCode(String promoCode) {
    }

    private static void startIapActivity2(Activity activity, StartIapActivityResult result) {
        // A null result opens nothing.
        if (result != null) {
            result.startActivity(activity);
        }
    }

    private static void onStartIapActivityFailed(Exception e) {
        MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage());
    }

    /**
     * Queries owned purchases per price type, one after another, starting each query from the
     * previous success callback. When the type queue is empty, the collected list goes to the
     * listener; a failure on any type reports the error and stops, dropping what was collected.
     */
    static class OwnedPurchasesRestorer
            implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {
        private final Queue<Integer> pendingTypes = new LinkedList<>();
        private final List<PurchaseResultInfo> collectedPurchases = new ArrayList<>();
        private final OwnedPurchasesListener listener;
        private final IapClient iapClient;

        OwnedPurchasesRestorer(@NonNull IapClient iapClient, @NonNull OwnedPurchasesListener listener) {
            this.iapClient = iapClient;
            this.listener = listener;

            pendingTypes.add(PRODUCT_TYPE_CONS);
            pendingTypes.add(PRODUCT_TYPE_NONCONS);
            pendingTypes.add(PRODUCT_TYPE_SUBS);
        }

        void queryNextType() {
            final Integer productType = pendingTypes.poll();

            if (productType != null) {
                final OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(productType);

                final Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onPurchasesLoaded(collectedPurchases);
            }
        }

        @Override
        public void onSuccess(OwnedPurchasesResult result) {
            // A null result or data list adds nothing, but the next type is still queried.
            if (result != null && result.getInAppPurchaseDataList() != null) {
                collectPurchases(result);
            }
            queryNextType();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            listener.onError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        /**
         * Data and signature lists are paired by index into PurchaseResultInfo objects, the shape
         * processPurchase accepts.
         */
        private void collectPurchases(OwnedPurchasesResult result) {
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); ++i) {
                PurchaseResultInfo item = new PurchaseResultInfo();
                item.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                item.setInAppDataSignature(result.getInAppSignature().get(i));
                collectedPurchases.add(item);
            }
        }

        public interface OwnedPurchasesListener {
            void onPurchasesLoaded(List<PurchaseResultInfo> rawPurchases);
            void onError(MRGSError error);
        }
    }

    /**
     * Splits the requested ids per type into batches and sends one request at a time, moving on at
     * each success. When the queue empties, the accumulated wrappers go to the listener. Ids with
     * an unrecognised type are logged and never requested, so they end up among the invalid
     * products.
     */
    static class ProductInfoLoader implements OnSuccessListener<ProductInfoResult>, OnFailureListener {
        private final Queue<MRGSPair<Integer, List<String>>> batchQueue = new LinkedList<>();
        /**
         * Maps each requested id to its declared type so collectProducts can stamp it on the
         * returned product; a repeated id keeps its last type.
         */
        private final TreeMap<String, String> productTypes = new TreeMap<>();
        private final ArrayList<ProductInfoWrapper> products;
        private final IapClient iapClient;
        private final ProductInfoListener listener;

        ProductInfoLoader(@NonNull MRGSBankProductsRequest request,
                          @NonNull IapClient iapClient,
                          @NonNull ProductInfoListener listener) {
            this.iapClient = iapClient;
            this.listener = listener;
            this.products = new ArrayList<>(request.getItems().size());

            final List<String> cons = new ArrayList<>();
            final List<String> nonCons = new ArrayList<>();
            final List<String> subs = new ArrayList<>();

            // Items {a:"cons", b:"subs", c:"x"} put a and b into their lists and only log c;
            // batches are queued in the order consumables, non-consumables, subscriptions.
            for (MRGSPair<String, String> product : request.getItems()) {
                productTypes.put(product.first, product.second);

                switch (product.second) {
                    case "cons":
                        cons.add(product.first);
                        break;
                    case "subs":
                        subs.add(product.first);
                        break;
                    case "noncons":
                        nonCons.add(product.first);
                        break;
                    default:
                        MRGSLog.d(TAG + " unknown product type: " + product.first);
                }
            }

            if (!cons.isEmpty()) enqueueBatches(PRODUCT_TYPE_CONS, cons);
            if (!nonCons.isEmpty()) enqueueBatches(PRODUCT_TYPE_NONCONS, nonCons);
            if (!subs.isEmpty()) enqueueBatches(PRODUCT_TYPE_SUBS, subs);
        }

        private void enqueueBatches(final int type, @NonNull final List<String> products) {
            // With 800 ids this queues subList views [0,350), [350,700) and [700,800), which means
            // three requests.
            for (int i = 0; i < products.size(); i += BATCH_SIZE) {
                batchQueue.add(new MRGSPair<>(type, products.subList(i, Math.min(i + BATCH_SIZE, products.size()))));
            }
        }

        void queryNextBatch() {
            final MRGSPair<Integer, List<String>> batch = batchQueue.poll();

            if (batch != null) {
                final ProductInfoReq req = new ProductInfoReq();
                req.setPriceType(batch.first);
                req.setProductIds(batch.second);

                final Task<ProductInfoResult> task = iapClient.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onProductsLoaded(products);
            }
        }

        @Override
        public void onSuccess(ProductInfoResult result) {
            // A null result adds nothing, but loading continues with the next batch.
            if (result != null) {
                collectProducts(result.getProductInfoList());
            }
            queryNextBatch();
        }

        private void collectProducts(List<ProductInfo> productInfo) {
            for (ProductInfo info : productInfo) {
                BillingProduct product = ProductInfoWrapper.from(info);
                // The type comes from the request's declaration, not from the returned info.
                product.type = productTypes.get(info.getProductId());
                this.products.add((ProductInfoWrapper) product);
            }
        }

        /**
         * The first failed batch ends loading: remaining batches are dropped and products already
         * collected are not delivered.
         */
        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        public interface ProductInfoListener {
            void onProductsLoaded(List<ProductInfoWrapper> products);
            void onError(MRGSError error);
        }
    }

    /**
     * Stores each loaded product, then lists the requested ids that did not come back; a request
     * for a, b, c with a and c returned gives the invalid list [b]. The response reaches the
     * delegate on the UI thread.
     */
    static class ProductsRequestListener implements ProductInfoLoader.ProductInfoListener {

        final HuaweiBilling billing;
        final MRGSBankProductsRequest request;

        ProductsRequestListener(HuaweiBilling billing, MRGSBankProductsRequest request) {
            this.billing = billing;
            this.request = request;
        }

        @Override
        public void onProductsLoaded(List<ProductInfoWrapper> products) {
            // Stored before the delegate is notified, so a purchase started from that callback can
            // find them.
            for (ProductInfoWrapper item : products) {
                billing.addProduct(item);
            }

            LinkedList<String> invalidProducts = new LinkedList<>();
            Set<String> productSet = new HashSet<>();

            for (ProductInfoWrapper item : products) {
                productSet.add(item.getSku());
            }

            for (MRGSPair<String, String> item : request.getItems()) {
                if (!productSet.contains(item.first)) {
                    invalidProducts.add(item.first);
                }
            }

            final MRGSBankProductsResponse productsResponse = BankProductsResponse.newInstance(
                    products, invalidProducts
            );
            billing.notifyProductsLoaded(productsResponse);
        }

        @Override
        public void onError(MRGSError error) {
            billing.notifyProductsError(BankProductsResponse.newInstance(error));
        }
    }

    /**
     * Ends the restore at once when nothing is owned; otherwise each purchase goes through
     * processPurchase and completion is left to onPurchaseHandled. On error it only clears the
     * flag and logs, without a delegate callback.
     */
    static class RestoreListener implements OwnedPurchasesRestorer.OwnedPurchasesListener {

        final HuaweiBilling billing;

        RestoreListener(HuaweiBilling billing) {
            this.billing = billing;
        }

        @Override
        public void onPurchasesLoaded(List<PurchaseResultInfo> rawPurchases) {
            billing.pendingRestores.addAll(rawPurchases);

            // After addAll, an empty queue means no type returned any owned purchase.
            if (billing.pendingRestores.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty");
                billing.restoring = false;
                billing.notifyRestoreCompleted();
            } else {
                // Each entry is processed synchronously on the calling thread, one after another,
                // while pendingRestores keeps its entries for onPurchaseHandled to poll.
                for (PurchaseResultInfo item : billing.pendingRestores) {
                    billing.processPurchase(item);
                }
            }
        }

        @Override
        public void onError(MRGSError error) {
            billing.restoring = false;
            MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
        }
    }
}
