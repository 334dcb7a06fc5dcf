/*
 * Implements in-app purchases on Android through the Play Billing client. It connects lazily,
 * loads product details, launches purchase and subscription-change flows, sends each completed
 * purchase for receipt validation, then consumes or acknowledges it and reports the outcome to a
 * delegate on the UI thread. Work that needs the connection goes through runWhenConnected, which
 * queues runnables until onBillingSetupFinished drains them. Purchase, validation and restore all
 * read a SKU-keyed product cache, so requestProductsInfo has to succeed before buying or
 * restoring. Developer payloads, user ids and promo codes are kept in a payload store between
 * launching a flow and finishing the purchase, and validated transactions are kept in a
 * transaction store so they are reported again without revalidation.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.my.mrgs.MRGS;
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
import games.my.mrgs.billing.internal.PayloadStorageV2;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.PurchaseCollector;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.PurchaseRecord;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static games.my.mrgs.billing.MRGSBillingError.GoogleBillingError;
import static games.my.mrgs.utils.MRGSCollections.find;
import static games.my.mrgs.utils.MRGSStringUtils.isEmpty;
import static games.my.mrgs.utils.MRGSStringUtils.isNotEmpty;
import static games.my.mrgs.utils.optional.Optional.empty;
import static games.my.mrgs.utils.optional.Optional.of;
import static games.my.mrgs.utils.optional.Optional.ofNullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleBilling extends MRGSBilling
        implements BillingConnectionStarter, PurchasesUpdatedListener, BillingClientStateListener,
        OnStartListener, OnPurchaseValidationListener {

    /**
     * Format string for the subscription-management page; the %s is filled with the app's package
     * name in openSubscriptionManager.
     */
    public static final String SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions?package=%s";
    /**
     * Receives every callback. It stays empty until setDelegate is called, and every notify method
     * skips the call while it is empty, so events raised before then are dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = empty();
    private final BillingClient billingClient;
    /**
     * When true, each successful products response calls restoreTransaction from
     * notifyProductsResponse.
     */
    private boolean autoRestore;
    /**
     * Volatile because these flags are written by the setup and disconnect callbacks and by the
     * executor's failure path, and read from whichever thread calls connect or isServiceReady.
     * connecting blocks a second startConnection while one attempt is in flight.
     */
    private volatile boolean connecting;
    private volatile boolean connected;
    /**
     * Prevents overlapping restore runs. It is cleared when the restore queue empties in
     * advanceRestoreQueue, or at once when no owned purchases are found.
     */
    private volatile boolean restoreInProgress;
    /**
     * Holds validated transactions by order id and user id, timestamped with the service's server
     * time; completePurchase checks it before sending a receipt.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage(() -> (long) MRGService.getInstance().getServerTime());
    /**
     * Product details keyed by SKU, filled by addProduct from the load callback. Most purchase
     * paths fail with code 3 when a SKU is missing from this map.
     */
    private final Map<String, SamsungProductDetails> products = new ConcurrentHashMap<>();
    /**
     * Actions waiting for a connection. They are drained on the UI thread after every setup
     * result, successful or not.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    /**
     * Restore countdown: restoreTransaction fills it with every owned purchase, and each success,
     * failure or pending notification removes one entry.
     */
    private final ConcurrentLinkedQueue<Purchase> pendingPurchases = new ConcurrentLinkedQueue<>();
    /**
     * The latest purchase request. It is set before the local checks so that failure and cancel
     * handlers without a SKU can fall back to its product id and payload.
     */
    private Optional<MRGSBankPurchaseRequest> pendingRequest = empty();
    /**
     * The result completePurchase builds while the receipt is being validated; buildPurchaseResult
     * reuses it when its transaction id matches the purchase's order id.
     */
    private Optional<MRGSBankPurchaseResult> pendingResult = empty();
    /**
     * startConnection runs on this single background thread instead of the caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * SKUs whose receipt is queued for validation and not yet answered. sendReceipt skips a SKU
     * that is already listed, so the same product is not sent twice while an answer is pending.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps the developer payload, user id and promo code per SKU from the moment a flow is
     * launched until the purchase is reported as successful.
     */
    private final PayloadStorageV2 payloadStorage = new PayloadStorageV2();

    @NonNull
    public static GoogleBilling createInstance() {
        return new GoogleBilling();
    }

    @VisibleForTesting
    GoogleBilling() {
        MRGSLog.d("MRGSGoogleBilling init");

        // Pending purchases are enabled for one-time products and prepaid plans, so PENDING
        // purchases reach processPurchase; this instance is the purchases listener.
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build())
                .setListener(this)
                .build();
        // The country-code fetch goes through runWhenConnected, so it also starts the first
        // connection attempt in the background.
        ThreadUtils.invokeInBackground(() -> getCountryCode(Consumers.emptyConsumer()));
    }

    /**
     * Starts at most one connection attempt at a time; the result arrives in
     * onBillingSetupFinished, which resets connecting.
     */
    private void connect() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);
        if (connected || connecting) return;

        connecting = true;

        Log.d("MRGSGoogleBilling", "startConnection");
        executor.execute(() -> {
            try {
                billingClient.startConnection(this);
            } catch (Exception exception) {
                Log.e("MRGSGoogleBilling", "connection failed: " + exception);
                String message = exception.getMessage();
                // Fallback text used when the exception carries no message.
                if (isEmpty(message)) message = "Couldn't make the billing connection";
                // An exception is turned into an ERROR setup result, so connecting is reset and
                // queued actions are still drained instead of staying queued.
                onBillingSetupFinished(BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.ERROR)
                        .setDebugMessage(message).build());
            }
        });
    }

    /**
     * Takes a snapshot of the queue, clears it, then posts each action to the UI thread in arrival
     * order.
     */
    private void drainPendingRunnables() {
        // steal all pendings
        LinkedList<Runnable> temp = new LinkedList<>(pendingRunnables);
        pendingRunnables.clear();

        while (!temp.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(temp.poll());
        }
    }

    //region -------------------- MRGSBilling impl --------

    @Override
    public void onStart() {
        // Reconnects whenever the app starts; connect ignores the call while already connected or
        // connecting.
        connect();
    }

    @Override
    public void startConnection() {
        connect();
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        // Opens the redeem page with the code appended; nothing happens when there is no current
        // activity.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/redeem?code=" + promoCode));
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    @Override
    public String getBillingName() {
        return "google";
    }

    @Override
    public void getCountryCode(@NonNull final Consumer<String> callback) {
        // Runs after a connection attempt. Queued actions are drained even when setup fails, so
        // readiness is checked again here, and the callback gets null when the service is not
        // ready.
        runWhenConnected(() -> {
            if (!isServiceReady()) {
                MRGSLog.d("MRGSBilling is not available, can't get country code!");
                ThreadUtils.runOnUiThread(() -> callback.accept(null));
                return;
            }

            BillingConfigResponseListener listener = (billingResult, billingConfig) -> {
                // A non-OK response is only logged. The code below still reads the config if one
                // is given, and otherwise stores and returns null.
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    MRGSLog.d("MRGSBilling can't get country code, response code: " + billingResult.getResponseCode());
                }

                String countryCode = null;
                if (billingConfig != null) {
                    countryCode = billingConfig.getCountryCode();
                }

                // The fetched code, which may be null, is saved under this user-defaults key
                // before the callback, which runs on the UI thread.
                MRGS.setUserDefaults("billing.google.country_code", countryCode);
                final String code = countryCode;
                ThreadUtils.runOnUiThread(() -> callback.accept(code));
            };

            billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), listener);
        });
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list, so changes to it do not touch the cache.
        ArrayList<MRGSBillingProduct> list = new ArrayList<>();
        list.addAll(products.values());
        return list;
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        Optional<SamsungProductDetails> product = findProduct(sku);
        return product.orElse(null);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        // Synchronous snapshot; it does not start a connection.
        return isServiceReady();
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        // When already ready, the callback runs at once on the caller's thread. Otherwise it waits
        // for a connection attempt and then reports the real readiness on the UI thread, which is
        // false if setup failed.
        if (isServiceReady()) {
            if (callback != null) {
                callback.onAvailable(isServiceReady());
            }
            return;
        }

        runWhenConnected(() -> {
            MRGSThreadUtil.runOnUiThread(() -> {
                if (callback != null) callback.onAvailable(isServiceReady());
            });
        });
    }

    /**
     * Включает/выключает обработку ранее совершенных покупок.
     * @param value значение сообщает @{@link MRGSBilling}, проверять покупки или нет
     */
    @Override
    public void autoRestoreTransactions(boolean value) {
        MRGSLog.d("autoRestoreTransactions is " + (value ? "enabled" : "disabled"));
        // Read only in notifyProductsResponse, so it affects restores triggered by later product
        // loads.
        this.autoRestore = value;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate and silences all callbacks.
        this.delegate = ofNullable(delegate);
    }

    @Override
    public void buyItem(String item) {
        MRGSLog.function();
        // Uses an empty developer payload.
        buyItem(item, "");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null SKU fails at once with code 3 and no product.
        if (sku == null) {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        launchPurchase(new MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request) {
        if (request == null) {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        String oldSubscriptionId = request.getOldSubscriptionId();
        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            // change subscription
            changeSubscription(request.getProductId(), oldSubscriptionId,
                    request.getDeveloperPayload().orElse(""), request.getPromoCode());
        } else {
            launchPurchase(request);
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        // Fills the package name into SUBSCRIPTIONS_URL and opens it with an ACTION_VIEW intent.
        String url = String.format(SUBSCRIPTIONS_URL, activity.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        activity.startActivity(intent);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        // Records the call for integration diagnostics before any early return.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // Products must be loaded first, because completePurchase looks up each restored purchase
        // in the cache.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // Set before waiting for the connection, so a second call made during that wait is also
        // rejected.
        restoreInProgress = true;

        runWhenConnected(() -> {
            ThreadUtils.invokeInBackground(() -> {
                // Drops entries left from an earlier run so that the countdown only counts this
                // run's purchases.
                pendingPurchases.clear();

                // Collects owned purchases of both in-app and subscription types.
                List<String> types = Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS);
                PurchaseCollector.create(billingClient, types).start(purchases -> {
                    // With nothing owned, the restore ends immediately and the delegate still gets
                    // the completion callback.
                    if (purchases.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        restoreInProgress = false;
                        notifyRestoreCompleted();
                        return;
                    }

                    // Every purchase is queued before any is processed, so the queue length equals
                    // the number of terminal notifications needed; for example, three owned
                    // purchases need three success, failure or pending notifications before the
                    // restore completes.
                    pendingPurchases.addAll(purchases);
                    for (Purchase purchase : pendingPurchases) {
                        processPurchase(purchase);
                    }
                });
            });
        });
    }

    //endregion

    //region -------------------- PurchasesUpdatedListener --------------------

    /**
     * This method is called by the billing client when purchases are updated.
     * @param billingResult Contains result of operation
     * @param purchases Can contain null
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        MRGSLog.function();

        // OK with no list carries nothing to process, so it is dropped.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases == null) {
            MRGSLog.d("MRGSGoogleBilling#onPurchasesUpdated is ignored, " +
                    "cause: BillingResponseCode.OK and purchases is null");
            return;
        }
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            BillingMetrics.logPurchasedEvent();
            // The purchases are copied and processed on a background thread.
            processPurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            // Cancellation reports each listed purchase as cancelled, or the pending request's SKU
            // when the list is null.
            handlePurchaseList(ofNullable(purchases));
        } else {
            BillingMetrics.logFailedEvent();
            String debugMessage = billingResult.getDebugMessage();
            String error = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? "onPurchasesUpdated with debugMessage: " + debugMessage
                    : "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();
            // Any other code fails each listed purchase, or the pending request when there is no
            // list. The message uses the debug message and falls back to the numeric code.
            failPurchases(ofNullable(purchases), billingResult.getResponseCode(), error);
        }
    }

    private void failPurchases(Optional<List<Purchase>> listOptional,
                               @BillingResponseCode int responseCode, String message) {
        // Reports one failure per purchase, with the cached product or a bare product built from
        // the first SKU. Without a list it fails the pending request's SKU, passing a null product
        // when that SKU is not cached.
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);
        if (listOptional.isPresent()) {
            for (Purchase purchase : listOptional.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, message);
                Optional<SamsungProductDetails> productInternalOptional = findProduct(getPurchaseSku(purchase));
                notifyRequestFail(error, productInternalOptional.isPresent()
                        ? productInternalOptional.get()
                        : new BillingProduct(getPurchaseSku(purchase)));
            }
        } else {
            String sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
            Optional<SamsungProductDetails> productInternalOptional = findProduct(sku);
            notifyRequestFail(MRGSBillingError.GoogleBillingError(responseCode, message),
                    productInternalOptional.isPresent() ? productInternalOptional.get() : null);
        }
    }

    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        // Any setup result ends the attempt; only OK marks the service as connected.
        connecting = false;
        connected = (billingResult.getResponseCode() == BillingResponseCode.OK);
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        // Actions are drained on failure too, so each one must check isServiceReady itself.
        drainPendingRunnables();
    }

    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        // Only resets the flags; the next connect or runWhenConnected call starts a new attempt.
        connecting = false;
        connected = false;
    }

    //endregion

    //region -------------------- purchase methods --------------------

    private void changeSubscription(String newSubscriptionId, String oldSubscriptionId,
                                    String developerPayload, @Nullable String promoCode) {
        MRGSLog.function();

        // The new and the old subscription must both be in the product cache; otherwise it fails
        // with code 3 and no product.
        Optional<SamsungProductDetails> newProductOptional = findProduct(newSubscriptionId);
        Optional<SamsungProductDetails> oldProductOptional = findProduct(oldSubscriptionId);

        if (newProductOptional.isPresent() && oldProductOptional.isPresent()) {
            SamsungProductDetails newProductDetails = newProductOptional.get();
            SamsungProductDetails oldProductDetails = oldProductOptional.get();
            // The payload is written onto the cached product object, where
            // launchSubscriptionUpdate reads it.
            newProductDetails.developerPayload = developerPayload;
            launchSubscriptionUpdate(newProductDetails, oldProductDetails, promoCode);
        } else {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        }
    }

    private void launchSubscriptionUpdate(SamsungProductDetails product,
                                          SamsungProductDetails oldProduct,
                                          @Nullable String promoCode) {
        // A current activity is needed to host the billing flow.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        // Recorded before the user and payload checks, so later failure handling can find the SKU.
        pendingRequest = of(new MRGSBankPurchaseRequest(product.getSku(), product.developerPayload));

        // A current user id is required; it is stored with the payload after launch.
        Optional<String> optional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!optional.isPresent()) {
            notifyRequestFail(MRGSBillingError.unknownUser(), product);
            return;
        }

        final String developerPayload = product.developerPayload;
        // The limit counts encoded bytes, not characters: in UTF-8, 128 two-byte characters make
        // 256 bytes and are rejected, while 255 ASCII characters pass.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        runWhenConnected(() -> {
            ThreadUtils.invokeInBackground(() -> {
                // Queries the owned subscriptions to get the purchase token of the subscription
                // being replaced.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchaseList) -> {
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        notifyRequestFail(GoogleBillingError(billingResult.getResponseCode(),
                                "queryPurchases with error: " + billingResult), oldProduct);
                        return;
                    }

                    // Matches any SKU of a purchase, not only the first one.
                    Optional<Purchase> oldOne = MRGSCollections.find(purchaseList, oldProduct.sku,
                            (purchase, oldSku) -> purchase.getSkus().contains(oldSku)
                    );

                    if (!oldOne.isPresent()) {
                        notifyRequestFail(MRGSBillingError.MRGSBillingError(3,
                                "queryPurchases cannot return purchase token for old subscription"), oldProduct);
                        return;
                    }

                    Purchase purchase = oldOne.get();
                    // Goes back through runWhenConnected so launchBillingFlow runs on the UI
                    // thread with the activity captured earlier.
                    runWhenConnected(() -> {
                        // The replacement uses the old purchase token with time proration.
                        SubscriptionUpdateParams parameters = SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(purchase.getPurchaseToken())
                                .setSubscriptionReplacementMode(SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                .build();

                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setSkuDetails(product.getSkuDetails())
                                .setSubscriptionUpdateParams(parameters)
                                .build();
                        BillingResult result = billingClient.launchBillingFlow(activity, params);
                        if (result.getResponseCode() != BillingResponseCode.OK) {
                            notifyRequestFail(GoogleBillingError(result.getResponseCode(),
                                    "launchBillingFlow with error: " + result), product);
                        }

                        String sku = product.sku;
                        // The payload, user id and promo code are stored under the new SKU, so
                        // they can be found when its purchase completes.
                        payloadStorage.storePayload(sku, optional.get(), developerPayload, promoCode);
                    });
                });
            });
        });
    }

    private void launchPurchase(@NonNull final MRGSBankPurchaseRequest request) {
        // Checks the request locally, then launches the flow once connected; each failed check
        // reports through notifyRequestFail and stops.
        MRGSLog.function();
        BillingDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagnosticInfo.buyProduct();

        // Set first, so a later cancellation, failure or validation error that has no SKU can fall
        // back to this request.
        pendingRequest = of(request);
        final String productId = request.getProductId();
        Optional<SamsungProductDetails> productOptional = findProduct(productId);
        // Only SKUs loaded by requestProductsInfo can be bought; any other SKU fails with code 3
        // and a bare product.
        if (!productOptional.isPresent()) {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + productId), new BillingProduct(productId));
            return;
        }

        final SamsungProductDetails product = productOptional.get();
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        final Optional<String> optional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!optional.isPresent()) {
            notifyRequestFail(MRGSBillingError.unknownUser(), product);
            return;
        }

        // Same byte limit as for subscription changes: at most 255 encoded bytes.
        final String developerPayload = request.getDeveloperPayload().orElse(null);
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            notifyRequestFail(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        runWhenConnected(() -> {
            BillingMetrics.logPurchasingEvent();

            BillingFlowParams.Builder parameters = BillingFlowParams.newBuilder()
                    .setSkuDetails(product.getSkuDetails());
            // use obfuscated account id from request, or md5 of the current user id
            String accountIdHash = request.getObfuscatedAccountId();
            if (MRGSStringUtils.isEmpty(accountIdHash)) {
                if (MRGSStringUtils.isNotEmpty(optional.get())) {
                    accountIdHash = MRGS.md5(optional.get());
                }
            }

            if (MRGSStringUtils.isNotEmpty(accountIdHash)) {
                MRGSLog.vp("setObfuscatedAccountId: " + accountIdHash);
                parameters.setObfuscatedAccountId(accountIdHash);
            }

            final boolean isAccountHashEmpty = MRGSStringUtils.isEmpty(accountIdHash);
            final boolean isProfileHashNotEmpty = MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId());
            // A profile id is passed only together with a non-empty account id.
            if (!isAccountHashEmpty && isProfileHashNotEmpty) {
                MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId());
                parameters.setObfuscatedProfileId(request.getObfuscatedProfileId());
            }

            BillingResult result = billingClient.launchBillingFlow(activity, parameters.build());
            // A failed launch reports its response code and returns before the payload is stored.
            if (result.getResponseCode() != BillingResponseCode.OK) {
                String debugMessage = result.getDebugMessage();
                String error = MRGSStringUtils.isNotEmpty(debugMessage)
                        ? "launchBillingFlow with debugMessage: " + debugMessage
                        : "launchBillingFlow with responseCode: " + result.getResponseCode();
                // just fail
                notifyRequestFail(MRGSBillingError.GoogleBillingError(result.getResponseCode(), error), product);
                return;
            }

            String promoCode = request.getPromoCode();
            // Stored only after a successful launch and keyed by product id. completePurchase,
            // sendReceipt and notifyRequestFail read it back, and notifySuccessfulPurchase removes
            // it.
            payloadStorage.storePayload(productId, optional.get(), developerPayload, promoCode);
        });
    }

    //endregion

    //region -------------------- purchase internal --------------------

    /**
     * Method process purchase, proceed by google billing API
     *
     * @param purchase Object contains information about purchase
     */
    private void processPurchase(final @NonNull Purchase purchase) {
        // Dispatches on state: PURCHASED goes to validation, PENDING is reported as pending, and
        // UNSPECIFIED_STATE fails with code 0 and a product that may be null.
        MRGSLog.function();

        switch (purchase.getPurchaseState()) {

            case PurchaseState.PURCHASED:
                completePurchase(purchase);
                break;
            case PurchaseState.PENDING:
                handlePendingPurchase(purchase);
                break;
            case PurchaseState.UNSPECIFIED_STATE:
                notifyRequestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(getPurchaseSku(purchase)));
                break;
        }
    }

    private void processPurchases(List<Purchase> purchases) {
        MRGSLog.function();
        // Copies the list before the background loop, so later changes to the caller's list do not
        // affect it.
        final LinkedList<Purchase> temp = new LinkedList<>(purchases);
        ThreadUtils.invokeInBackground(() -> {
            for (Purchase purchase : temp) {
                processPurchase(purchase);
            }
        });
    }

    private void handlePendingPurchase(@NonNull Purchase purchase) {
        // A pending purchase is reported with its transaction, cached or bare product and stored
        // payload; it is neither validated nor consumed here.
        BankTransaction bankTransaction = BankTransaction.fromPurchase(purchase);
        Optional<SamsungProductDetails> samsungProductDetails = findProduct(getPurchaseSku(purchase));
        MRGSBillingProduct mrgsBillingProduct = samsungProductDetails.isPresent()
                ? samsungProductDetails.get() : new BillingProduct(getPurchaseSku(purchase));
        String developerPayload = payloadStorage.getDeveloperPayload(getPurchaseSku(purchase), "");
        BankPurchaseResult result = new BankPurchaseResult(getPurchaseSku(purchase), mrgsBillingProduct, bankTransaction, developerPayload);
        notifyPendingPurchase(result);
    }

    /**
     * This method uses for purchases of consumables and non-consumables products.
     * If a validated transaction is already stored, the purchase is reported as successful,
     * otherwise purchase parameters are sent to the server for validation
     *
     * @param purchase Object contains information about purchase
     */
    private void completePurchase(@NonNull final Purchase purchase) {
        MRGSLog.function();

        // Only the first SKU of the purchase is used.
        String sku = getPurchaseSku(purchase);
        Optional<SamsungProductDetails> productOptional = findProduct(sku);

        // An uncached SKU fails with code 3, passing a null product.
        if (!productOptional.isPresent()) {
            String message = "purchaseComplete failed, cause: Couldn't find product in cache.";
            notifyRequestFail(MRGSBillingError.MRGSBillingError(3, message), getProductInfo(getPurchaseSku(purchase)));
            return;
        }

        final SamsungProductDetails product = productOptional.get();
        final String skuDetailsOriginalJSON = product.getOriginalJson();
        final String purchaseData = purchase.getOriginalJson();
        final String dataSignature = purchase.getSignature();
        final String developerPayload = payloadStorage.getDeveloperPayload(sku, "");
        // Logs the purchase data verbosely and forwards it to the tracking dispatcher before
        // validation.
        logPurchaseData(skuDetailsOriginalJSON, purchaseData, dataSignature, developerPayload);
        dispatchPurchaseEvent(skuDetailsOriginalJSON, purchaseData, dataSignature);

        BankTransaction bankTransaction = BankTransaction.fromPurchase(purchase);
        // The transaction id, raw result and token are written onto the cached product object;
        // sendReceipt reads transactionId from there.
        product.transactionId = bankTransaction.getTransactionId();
        product.rawPurchaseInfo = bankTransaction.getRawPurchaseResult();
        product.purchaseToken = purchase.getPurchaseToken();

        Optional<MRGSBankPurchaseResult> resultOptional = of(new BankPurchaseResult(product.getSku(), product,
                bankTransaction, developerPayload));

        String originalId = bankTransaction.getTransactionId();
        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // A stored record for this transaction id and user means the purchase was already
        // validated. It is reported as a success with the stored validation data merged in, and no
        // receipt is sent.
        PurchaseRecord record = transactionStorage.findValidTransaction(originalId, userId);
        if (record != null) {
            ValidationResultV2 v = new ValidationResultV2(record);
            BillingUtils.mergeTransactionData(bankTransaction, v);
            notifySuccessfulPurchase(resultOptional);
        } else {
            // Kept for buildPurchaseResult once the validation answer arrives.
            this.pendingResult = resultOptional;
            sendReceipt(purchase, product, developerPayload);
        }
    }

    private void handlePurchaseList(Optional<List<Purchase>> purchasesOptional) {
        MRGSLog.function();

        // Each listed purchase becomes a cancelled result with its cached or bare product and the
        // payload stored for its SKU.
        if (purchasesOptional.isPresent()) {
            for (Purchase purchase : purchasesOptional.get()) {
                String sku = getPurchaseSku(purchase);
                BankTransaction bankTransaction = BankTransaction.fromPurchase(purchase);
                Optional<SamsungProductDetails> samsungProduct = findProduct(sku);
                MRGSBillingProduct mrgsBillingProduct = samsungProduct.isPresent()
                        ? samsungProduct.get() : new BillingProduct(sku);
                // NOTE: используем developerPayload из буфера, вместо просто null
                String payload = payloadStorage.getDeveloperPayload(sku, "");
                BankPurchaseResult result = new BankPurchaseResult(mrgsBillingProduct.getSku(), mrgsBillingProduct, bankTransaction, payload);
                notifyCancelledPurchase(result);
            }
            return;
        }
        // With no list, builds one cancelled result for the pending request's SKU with error code
        // 0, using a bare product if the SKU is not cached.
        String sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
        MRGSBillingProduct product = getProductInfo(sku);
        if (product == null) product = new BillingProduct(sku);
        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");

        Optional<String> mrgsPurchaseResultPayload = pendingRequest.isPresent()
                ? pendingRequest.get().getDeveloperPayload() : of("");
        // Falls back to an empty payload when the request has none.
        if (mrgsPurchaseResultPayload == null || !mrgsPurchaseResultPayload.isPresent()) {
            mrgsPurchaseResultPayload = of("");
        }
        BankPurchaseResult result = new BankPurchaseResult(
                sku, product, error, mrgsPurchaseResultPayload.get());
        notifyCancelledPurchase(result);
    }

    /**
     * This method uses ONLY for purchases of consumable products.
     * Consumes the validated purchase and notifies the delegate.
     *
     * @param v       Validation result from the server
     * @param product Purchased product
     */
    private void consumeProduct(@NonNull final ValidationResultV2 v,
                                @NonNull final SamsungProductDetails product) {
        MRGSLog.function();

        // Queries owned in-app purchases again to find the one whose first SKU matches the
        // product, then consumes it by its token.
        ThreadUtils.invokeInBackground(() -> {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    notifyRequestFail(GoogleBillingError(billingResult.getResponseCode(),
                            "queryPurchases with debugMessage: " + String.valueOf(billingResult)), product);
                    return;
                }

                Optional<Purchase> result = find(purchases, product.sku,
                        (purchase1, sku) -> getPurchaseSku(purchase1).equals(sku));

                if (!result.isPresent()) {
                    // Fails with code 1 when the purchase is no longer among the owned ones.
                    notifyRequestFail(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product);
                    return;
                }

                Purchase purchase = result.get();
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(consumeParams, (billingResult1, purchaseToken) -> {
                    if (billingResult1.getResponseCode() == BillingResponseCode.OK) {
                        // Success is reported only after consume returns OK; the result reuses
                        // pendingResult when its transaction matches this purchase.
                        Optional<MRGSBankPurchaseResult> resultOptional = ofNullable(buildPurchaseResult(product, v, purchase, pendingResult));
                        notifySuccessfulPurchase(resultOptional);
                    } else {
                        notifyRequestFail(GoogleBillingError(billingResult1.getResponseCode(),
                                "consumeAsync with error: " + billingResult1), product);
                    }
                });
            });
        });
    }

    private void acknowledgePurchase(@NonNull final ValidationResultV2 v,
                                     @NonNull final SamsungProductDetails product) {
        MRGSLog.function();

        ThreadUtils.invokeInBackground(() -> {
            // Subscriptions are queried as SUBS and every other type as INAPP.
            String type = product.type.equals(BillingClient.SkuType.SUBS)
                    ? BillingClient.SkuType.SUBS
                    : BillingClient.SkuType.INAPP;
            billingClient.queryPurchasesAsync(type, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                    notifyRequestFail(GoogleBillingError(billingResult.getResponseCode(),
                            "queryPurchases with error: " + String.valueOf(billingResult)), product);
                    return;
                }

                Optional<Purchase> result = find(purchases, product.sku,
                        (purchase, sku) -> getPurchaseSku(purchase).equals(sku));

                if (!result.isPresent()) {
                    notifyRequestFail(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product);
                    return;
                }

                Purchase purchase = result.get();
                // The record is keyed by order id, or by an empty string when there is none,
                // together with the current user id.
                String originalId = isNotEmpty(purchase.getOrderId())
                        ? purchase.getOrderId()
                        : "";
                String accountId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");

                JSONObject rawDataJson = v.getOriginalJson();
                PurchaseRecord record = new PurchaseRecord(originalId, accountId, rawDataJson);
                // An already acknowledged purchase skips the acknowledge call but is still
                // recorded and reported as successful.
                if (purchase.isAcknowledged()) {
                    transactionStorage.saveTransaction(record);

                    Optional<MRGSBankPurchaseResult> resultOptional = ofNullable(buildPurchaseResult(product, v, purchase, pendingResult));
                    notifySuccessfulPurchase(resultOptional);

                    return;
                }

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, billingResult1 -> {
                    // The record is saved only when acknowledgement returns OK; any other code is
                    // reported as a failure.
                    if (billingResult1.getResponseCode() == BillingResponseCode.OK) {
                        transactionStorage.saveTransaction(record);

                        Optional<MRGSBankPurchaseResult> resultOptional =
                                ofNullable(buildPurchaseResult(product, v, purchase, pendingResult));
                        notifySuccessfulPurchase(resultOptional);

                        return;
                    }

                    notifyRequestFail(GoogleBillingError(billingResult1.getResponseCode(),
                            "onAcknowledgePurchaseResponse with error: " + String.valueOf(billingResult1)), product);
                });
            });
        });
    }

    private void processValidatedPurchase(@NonNull final ValidationResultV2 v,
                                          @NonNull final SamsungProductDetails product) {
        MRGSLog.function();

        // Products of type "cons" are consumed and every other type is acknowledged.
        if (product.getType().equals("cons")) consumeProduct(v, product);
        else acknowledgePurchase(v, product);
    }

    //endregion

    //region -------------------- listener methods --------------------

    /**
     * Asynchronously receives list of product details from Google
     * and notifies {@link #delegate} through {@link #notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse)}
     * or {@link #notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse)}
     *
     * @param productsRequest Object contains required skus
     */
    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        BillingDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagnosticInfo.loadProducts();

        // An empty request fails with code 3 without connecting.
        if (productsRequest.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }

        // The loader queries one SKU type at a time; the callback adds the loaded products to the
        // cache and then notifies the delegate.
        runWhenConnected(() -> new SkuDetailsLoader(productsRequest, billingClient, new GoogleBillingLoadCallback(this, productsRequest))
                .queryNextBatch());
    }

    /**
     * Handles a successful validation answer from the server
     *
     * @param answer Object contains data from proceed server
     */
    @Override
    public void requestSuccess(@NonNull final ValidationResultV2 answer,
                               @NonNull final MRGSMap sendingParams) {
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + answer.getMessage());
        // When the answer has no product id, the SKU is taken from the GOOGLE_ITEM purchase info
        // among the sent parameters.
        MRGSMap sParams = (MRGSMap) sendingParams.get("SENDING_PARAMS");
        String sku = answer.getProductId();
        if (isEmpty(sku) && sParams != null) {
            String item = (String) sParams.get("GOOGLE_ITEM");
            if (!isEmpty(item)) {
                MRGSBillingProduct productInfo = BillingProduct.createWithPurchaseInfo(item);
                sku = productInfo.getSku();
            }
        }

        SamsungProductDetails product = findProduct(sku).orElse(null);
        if (product != null) {
            // Clears the in-flight mark so the SKU can be validated again, then consumes or
            // acknowledges the purchase.
            pendingSkus.remove(sku);
            processValidatedPurchase(answer, product);
        } else {
            // An unknown SKU clears every in-flight mark and fails with code 3.
            pendingSkus.clear();
            notifyRequestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku), new BillingProduct(sku));
        }
    }

    /**
     * Handles a failed validation request
     */
    @Override
    public void requestFail(int responseCode, String errorMessage, @Nullable String sku, MRGSMap params) {
        // A null SKU falls back to the pending request's product id.
        if (sku == null) sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : null;

        MRGSBillingProduct product = getProductInfo(sku);
        if (product != null) {
            pendingSkus.remove(sku);
            // Response code 5 also discards the stored payload for this product.
            if (responseCode == 5) {
                payloadStorage.removePayload(product.getSku());
            }
        } else {
            // When the product is unknown, all in-flight marks are cleared.
            pendingSkus.clear();
        }

        MRGSError error = MRGSBillingError.MRGSBillingError(responseCode, errorMessage);
        // The server's code and message are passed through; the product may be null.
        notifyRequestFail(error, product);
    }

    //endregion

    //region -------------------- notify methods --------------------

    private void notifyRequestFail(MRGSError error, @Nullable MRGSBillingProduct product) {
        MRGSLog.function(true);

        // Each failure is logged and its text is sent through MRGSPayLog before the delegate hears
        // of it.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        final String sku = product != null ? product.getSku() : "";
        // The transaction is derived from the product, which may be null.
        final MRGSBankTransaction transaction = SamsungBillingParamsFactory.toTransaction(product);
        // The payload is looked up by SKU, and is empty when there is no product.
        final String payload = product != null ? payloadStorage.getDeveloperPayload(product.getSku(), "") : "";
        MRGSBankPurchaseResult result = new BankPurchaseResult(sku, product, transaction, error, payload);
        notifyFailedPurchase(result);
    }

    private void notifySuccessfulPurchase(final Optional<MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();

        // remove transaction info only after success check
        payloadStorage.removePayload(purchaseResult.getProductId());

        // The delegate runs on the UI thread, and then the restore countdown advances.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }

            advanceRestoreQueue();
        });
    }

    private void notifyCancelledPurchase(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void notifyFailedPurchase(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }

            advanceRestoreQueue();
        });
    }

    private void notifyPendingPurchase(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(result);
            }

            advanceRestoreQueue();
        });
    }

    /**
     * Function must be called only on UI thread
     */
    @MainThread
    private void advanceRestoreQueue() {
        // Works as a countdown: it removes the head no matter which purchase finished, and
        // completes the restore once the queue is empty. Outside a restore it does nothing.
        if (restoreInProgress) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoreInProgress = false;
                notifyRestoreCompleted();
            }
        }
    }

    /**
     * Called by the load callback after the products are cached, so the auto-restore below can
     * find them.
     */
    void notifyProductsResponse(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            // Runs after the delegate has seen the products, on the UI thread.
            if (autoRestore) {
                restoreTransaction();
            }
        });
    }

    void notifyProductsError(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private void notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    //endregion

    //region -------------------- helpers --------------------

    private void runWhenConnected(Runnable action) {
        // When ready, the action is posted to the UI thread. Otherwise it is queued and a
        // connection attempt starts, and it runs after the setup result whether setup succeeded or
        // not.
        if (isServiceReady()) {
            MRGSThreadUtil.runOnUiThread(action);
        } else {
            pendingRunnables.add(action);
            connect();
        }
    }

    void addProduct(SamsungProductDetails item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // Loading the same SKU again replaces the cached entry.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private Optional<SamsungProductDetails> findProduct(String sku) {
        MRGSLog.function();
        // A null or unknown SKU gives an empty Optional.
        if (sku == null || !products.containsKey(sku)) {
            MRGSLog.d("getProductInfoInternal item is: " + null);
            return empty();
        }

        SamsungProductDetails item = products.get(sku);
        MRGSLog.d("getProductInfoInternal item is: " + item);
        return ofNullable(item);
    }

    private boolean isServiceReady() {
        // Needs both this instance's connected flag and the client's own readiness.
        boolean isAvailable = connected && billingClient.isReady();
        MRGSLog.d("isBillingAvailable: " + isAvailable);
        return isAvailable;
    }

    private void dispatchPurchaseEvent(String productDetails, String purchaseData, String signature) {
        MRGSMobTrackingDispatcher.dispatchPurchase(productDetails, purchaseData, signature);
    }

    private void logPurchaseData(String productDetails, String purchaseInfo,
                                 String signature, String payload) {
        MRGSLog.vp("purchaseData = " + purchaseInfo);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("purchaseInfo = " + productDetails);
        MRGSLog.vp("payload = " + payload);
    }

    private String getPurchaseSku(Purchase purchase) {
        // Only the first SKU of a purchase is used.
        return purchase.getSkus().get(0);
    }

    @NonNull
    private BankPurchaseResult buildPurchaseResult(@NonNull final MRGSBillingProduct product,
                                                   @NonNull final ValidationResultV2 v,
                                                   @NonNull final Purchase purchase,
                                                   @NonNull final Optional<MRGSBankPurchaseResult> optionalResult) {
        String sku = product.getSku();
        MRGSBankTransaction transaction = optionalResult.isPresent()
                ? optionalResult.get().getTransaction() : null;
        String developerPayload;
        BankTransaction bankTransaction;
        // Reuses pendingResult's transaction and payload only when it is a BankTransaction whose
        // id equals this purchase's order id. Otherwise, for example for a restored purchase
        // validated after a different one, it builds a fresh transaction and reads the stored
        // payload.
        if (!(transaction instanceof BankTransaction) ||
                !transaction.getTransactionId().equals(purchase.getOrderId())) {
            developerPayload = payloadStorage.getDeveloperPayload(getPurchaseSku(purchase), "");
            bankTransaction = BankTransaction.fromPurchase(purchase);
        } else {
            developerPayload = optionalResult.get().getDeveloperPayload();
            bankTransaction = BankTransaction.class.cast(transaction);
        }

        // The validation data is merged into the transaction before the result is built.
        BillingUtils.mergeTransactionData(bankTransaction, v);
        return new BankPurchaseResult(sku, product, bankTransaction, developerPayload);
    }

    /**
     * This method uses for sending all useful information about purchase to MRGS proceed server
     *
     * @param purchase Object contains information about purchases
     * @param product obtained from google
     * @param developerPayload obtained from user to verify purchase
     */
    private void sendReceipt(final Purchase purchase,
                             final SamsungProductDetails product,
                             String developerPayload) {
        // The whole send is skipped while a receipt for the same SKU is still waiting for an
        // answer.
        if (!pendingSkus.contains(getPurchaseSku(purchase))) {
            // The receipt is a JSON object holding the purchase signature and the original
            // purchase JSON.
            String responseDataSignature = MRGSJson.stringWithMap(new MRGSMap()
                    .addObject("signature", purchase.getSignature())
                    .addObject("data", purchase.getOriginalJson()));
            String productDetails = product.getOriginalJson();
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
            request.setGooglePurchaseInfo(productDetails, purchaseData, dataSignature);
            // Micros are converted to units, for example 990000 micros become 0.99 in the given
            // currency. Without micros or a currency code, the product's price field is used.
            if (product.getSkuDetails().getPriceAmountMicros() > 0 &&
                    !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {

                request.setPrice(product.getSkuDetails().getPriceAmountMicros() * 0.000001, product.getSkuDetails().getPriceCurrencyCode());
            } else {
                request.setPrice(product.price);
            }
            // The promo code saved at launch is read back by SKU.
            String promoCode = payloadStorage.getPromoCode(product.sku);
            request.setProductDescription(product.description)
                    .setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(responseDataSignature)
                    .setTransactionId(product.transactionId)
                    .setDeveloperPayload(developerPayload)
                    .setQuantity(purchase.getQuantity())
                    .setPromoCode(promoCode)
                    .setBilling("google");

            // NOTE: for consumables, use the user id stored together with the payload
            if (product.type.equals("cons")) {
                // For consumables, the user id stored with the payload wins and the current user
                // is the fallback; other types always use the current user id.
                String accountId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                String payloadUserId = payloadStorage.getUserId(getPurchaseSku(purchase), accountId);
                request.setUserId(payloadUserId);
            } else {
                request.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            // A purchase without an order id is flagged as promo.
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                request.setPromoFlag(true);
            }

            // The intro price is converted from micros the same way as the main price, and the
            // intro price string is the fallback.
            if (product.hasIntroductoryOffer()) {
                if (product.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 &&
                        !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {

                    request.addOfferPrice(product.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001,
                            product.getSkuDetails().getPriceCurrencyCode());
                }
                else {
                    request.addOfferPrice(product.getSkuDetails().getIntroductoryPrice());
                }
            }

            request.setProductType(product.type);

            MRGSLog.d("billing params2Send = " + request.build());

            // Marked as in flight before queueing; requestSuccess or requestFail removes the mark.
            pendingSkus.add(getPurchaseSku(purchase));

            // The request goes to the transfer buffer, and its answer comes back asynchronously.
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    //endregion

    //region -------------------- Google Billing utils --------------------

    static class SkuDetailsLoader implements SkuDetailsResponseListener {

        private final BillingClient billingClient;
        private final LoadCallback callback;
        /**
         * Maps each requested SKU to the type string given in the request; used to tag the loaded
         * details.
         */
        private final TreeMap<String, String> skuTypes = new TreeMap<>();
        /**
         * Batches of (SkuType, SKUs): at most one in-app batch and one subscription batch, in that
         * order.
         */
        private final Queue<MRGSPair<String, List<String>>> pendingQueries = new LinkedList<>();
        /**
         * Collects products across all batches until the last one finishes.
         */
        private final ArrayList<SamsungProductDetails> products;

        SkuDetailsLoader(MRGSBankProductsRequest request, BillingClient client, LoadCallback callback) {
            this.billingClient = client;
            this.callback = callback;
            products = new ArrayList<>(request.getItems().size());

            ArrayList<String> inapp = new ArrayList<>(), subs = new ArrayList<>();
            for (MRGSPair<String, String> e : request.getItems()) {
                skuTypes.put(e.first, e.second);
                // Only the type "subs" is queried as a subscription; every other type, including
                // "cons", goes into the in-app batch. Example: a=cons, b=subs, c of another type
                // gives INAPP [a, c] and then SUBS [b].
                if ("subs".equals(e.second)) {
                    subs.add(e.first);
                } else {
                    inapp.add(e.first);
                }
            }

            if (inapp.size() > 0) {
                pendingQueries.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inapp));
            }

            if (subs.size() > 0) {
                pendingQueries.add(new MRGSPair<>(BillingClient.SkuType.SUBS, subs));
            }
        }

        /**
         * Runs the next batch with this loader as the listener. When no batch remains, it hands
         * every collected product to the callback, including an empty list when nothing was
         * queued.
         */
        void queryNextBatch() {
            MRGSPair<String, List<String>> query = pendingQueries.poll();
            if (query != null) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(query.second).setType(query.first);
                billingClient.querySkuDetailsAsync(params.build(), this);
            } else {
                callback.onProductsLoaded(products);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                                         java.util.List<SkuDetails> skuDetailsList) {
            // Each OK response starts the next batch, so the batches run one after another.
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                collectProducts(skuDetailsList);
                queryNextBatch();
            } else {
                final String error = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
                MRGSLog.error(error);
                // An error stops the chain; products from earlier batches are not delivered to the
                // callback and not cached. The error uses code 1, and its text holds the original
                // response code.
                callback.onError(MRGSBillingError.GoogleBillingError(1, error));
            }
        }

        private void collectProducts(List<SkuDetails> items) {
            for (SkuDetails sku : items) {
                final SamsungProductDetails product = (SamsungProductDetails) SamsungProductDetails.fromSkuDetails(sku);
                // The type is taken from the request, not from the details.
                product.type = skuTypes.get(sku.getSku());
                products.add(product);
            }
        }

        public interface LoadCallback {
            void onProductsLoaded(List<SamsungProductDetails> items);
            void onError(MRGSError e);
        }
    }

    //endregion
}
