/*
 * Implements the MRGS billing interface on top of the My.Games billing client. Products are loaded
 * through a one-batch collector and cached by SKU. Purchases are checked locally, then launched
 * through the client, and their results come back through onPurchasesLoaded. The product cache,
 * the last buy request and the per-SKU payload storage are shared by the request path and the
 * result path, so a completed result is matched to its product by SKU, while a cancel or generic
 * error is matched through the most recent buy request. Products must be loaded before buying,
 * since startPurchase rejects any SKU not in the cache, and every outcome reaches the delegate on
 * the UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ProductQuery;
import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.PurchasesListener;
import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.MyGamesBilling;
import games.my.mrgs.billing.internal.mygames.MyGamesUrlBuilder;
import games.my.mrgs.billing.internal.mygames.ProductDetails2;
import games.my.mrgs.billing.internal.mygames.Purchase2;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * My.Games billing implementation
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesBillingImpl extends MRGSMyGamesBilling
    implements PurchasesListener
{
    /**
     * Receives every product and purchase callback; it is read when each posted UI task runs, so a
     * null value at that moment drops that notification.
     */
    @Nullable
    private MRGSBillingDelegate delegate;
    private final String appsFlyerId;
    private final MyGamesBilling billingClient;
    /**
     * Most recent buy request, set before any check in startPurchase; cancel and generic error
     * results take their SKU and payload from it. Empty until the first buy.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingRequest = Optional.empty();
    /**
     * Maps each SKU to its loaded product; a later load of the same SKU replaces the entry. Only
     * MyGamesProduct instances are stored here, which the casts in startPurchase and
     * completePurchase rely on.
     */
    private final Map<String, MyGamesProduct> loadedProducts = new ConcurrentHashMap<>();
    /**
     * Developer payload per SKU, written when a purchase is launched and read back when its result
     * arrives; a second purchase of the same SKU overwrites the first payload.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Store title from the last successful product load, passed into every purchase request.
     */
    @Nullable
    private String storeTitle;

    MyGamesBillingImpl() {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final Context appContext = MRGService.getAppContext();
        final MRGSHost host = service.getHost();
        final RestClient client = TransferManager.getClient();
        appsFlyerId = service.getAppsFlyerId();
        // Registers this instance as the purchase listener before connecting, so purchase results
        // arriving after connect reach onPurchasesLoaded.
        billingClient = MyGamesBilling.builder(appContext)
                .setRestClient(client)
                .setHost(host)
                .setListener(this)
                .build();
        billingClient.connect();
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // Delegates with an empty payload, which passes the 255-byte check in startPurchase.
        buyItem(sku, "");
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Copies the values into a new list, so callers get a snapshot that later loads do not
        // change.
        return new ArrayList<MRGSBillingProduct>(loadedProducts.values());
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // ConcurrentHashMap rejects a null key, so a null SKU is answered with null instead of a
        // lookup.
        return sku != null ? loadedProducts.get(sku) : null;
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // A null or empty request fails at once with error code 3 and sends no query.
        if (request == null || request.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products"))
            );
            return;
        }
        final SkuDetailsCollector collector = new SkuDetailsCollector(billingClient, request);
        collector.collect(new Collector.ResultCallback<List<MyGamesProduct>>() {
            @Override
            public void onFailed(@NonNull MRGSError error) {
                final BankProductsResponse response = BankProductsResponse.newInstance(error);
                notifyProductsError(response);
            }

            @Override
            public void onSuccess(@NonNull List<MyGamesProduct> products) {
                // Every returned product is cached before the response is built, so getProductInfo
                // already finds them when the delegate is called.
                for (MyGamesProduct product: products) {
                    storeProduct(product);
                }
                final LinkedList<String> wrongSku = new LinkedList<>();
                final HashSet<String> loadedSkuSet = new HashSet<>();
                for (MyGamesProduct product : products) {
                    loadedSkuSet.add(product.getSku());
                }
                // Any requested SKU the store did not return is reported as wrong; for a request
                // of A, B and C that loads A and C, wrongSku is [B].
                for (MRGSPair<String, String> pair: request.getItems()) {
                    if (!loadedSkuSet.contains(pair.first)) {
                        wrongSku.add(pair.first);
                    }
                }
                final BankProductsResponse response = BankProductsResponse.newInstance(
                        products,
                        wrongSku
                );
                notifyProductsResponse(response);
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        // Always reports availability without checking the client or the context.
        if(callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return true;
    }

    @Override
    public void buyItem(final String sku, final String developerPayload) {
        MRGSLog.function();
        // A null SKU fails with code 3 and no product, so the failure result carries an empty SKU.
        if (sku == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload);
        startPurchase(request);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        startPurchase(request);
    }

    @Override
    public void onPurchasesLoaded(@NonNull BillingResult2 response, @Nullable List<Purchase2> purchases) {
        MRGSLog.function();
        final int responseCode = response.getResponseCode();
        // Code 0 with a list consumes the purchases, and code 1 is a user cancel; anything else,
        // including code 0 with a null list, is reported as a failure.
        if (responseCode == 0 && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            consumePurchases(purchases);
        } else if (responseCode == 1) {
            BillingMetrics.logCanceledEvent();
            handleUserCancel();
        } else {
            BillingMetrics.logFailedEvent();
            final String message = response.getMessage();
            // Prefers the client's debug message and falls back to the numeric code when the
            // message is empty.
            final String errorMessage = MRGSStringUtils.isNotEmpty(message)
                    ? "onPurchasesUpdated with debugMessage: " + message
                    : "onPurchasesUpdated with responseCode: " + response.getResponseCode();
            handlePurchaseError(response.getResponseCode(), errorMessage);
        }
    }

    private void storeProduct(MyGamesProduct item) {
        MRGSLog.function();
        final String id = item.getSku();
        MRGSLog.d("add item sku: " + id + "; item: " + item);
        loadedProducts.put(id, item);
        MRGSLog.d("size: " + loadedProducts.size());
    }

    /**
     * An empty Optional is ignored and no callback is posted.
     */
    private void notifySuccessfulPurchase(Optional<BankPurchaseResult> purchaseResult) {
        if (!purchaseResult.isPresent()) {
            return;
        }

        final BankPurchaseResult notification = purchaseResult.get();
        // Posted to the UI thread, as in every notify method below; the delegate field is read
        // inside the task, not when posting.
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveSuccessfulPurchase(notification);
            }
        });
    }

    private void notifyPendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceivePendingPurchase(result);
            }
        });

    }

    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(result);
            }
        });

    }

    private void notifyCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveCancelledPurchase(result);
            }
        });
    }

    private void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsError(productsResponse);
            }
        });
    }

    private void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsResponse(productsResponse);
            }
        });
    }

    /**
     * Logs the error and sends its text to the server, then reports a failed result. With no
     * product the SKU is empty; otherwise the payload is looked up by that product's SKU and
     * defaults to an empty string.
     */
    private void failPurchase(MRGSError error, final @Nullable MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        final String sku = product != null ? product.getSku() : "";
        final Optional<String> payload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        notifyFailedPurchase(new BankPurchaseResult(sku, product, error, payload.orElse("")));
    }

    private void handlePurchaseError(int responseCode, String debugMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        // The SKU comes from the last buy request rather than from the result, so an error is
        // attributed to whatever was bought most recently; with no request the SKU is empty.
        final String sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
        final MRGSBillingProduct product = getProductInfo(sku);
        final MRGSError error = MRGSBillingError.MyGamesBillingError(responseCode, debugMessage);
        failPurchase(error, product);
    }

    private void handleUserCancel() {
        MRGSLog.function();
        final String sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
        final MRGSBillingProduct product = getProductInfo(sku);
        final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        // Unlike failPurchase, the cancel payload is read from the pending request instead of the
        // payload storage, and an absent or null payload becomes an empty string.
        Optional<String> payload = pendingRequest.isPresent()
                ? pendingRequest.get().getDeveloperPayload() : Optional.of("");
        if (payload == null || !payload.isPresent()) {
            payload = Optional.of("");
        }
        notifyCancelledPurchase(new BankPurchaseResult(sku, product, error, payload.get()));
    }

    private void consumePurchases(List<Purchase2> purchases) {
        MRGSLog.function();
        // Copies the list so the background loop iterates over its own snapshot; the purchases are
        // then processed one by one off the calling thread.
        final List<Purchase2> purchaseList = new LinkedList<>(purchases);
        ThreadUtils.invokeInBackground(() -> {
            for (Purchase2 purchase : purchaseList) {
                processPurchase(purchase);
            }
        });
    }

    private void processPurchase(@NonNull final Purchase2 purchase) {
        MRGSLog.function();
        // Purchase state: 0 - unspecified, 1 - purchased, 2 - pending
        switch (purchase.getPurchaseState()) {
            // A pending purchase is reported even if its SKU was never loaded; any state other
            // than 0, 1 or 2 matches no case and sends no callback.
            case 2:
                recordPurchase(purchase);
                break;
            case 1:
                completePurchase(purchase);
                break;
            case 0:
                failPurchase(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"),
                        getProductInfo(purchase.getProductId()));
                break;
        }
    }

    private void recordPurchase(@NonNull Purchase2 purchase) {
        final BankTransaction purchaseResult = new BankTransaction();
        purchaseResult.setTransactionId(purchase.getOrderId());
        purchaseResult.setRawPurchaseResult(purchase.toJson());
        final MRGSBillingProduct availableProduct = getProductInfo(purchase.getProductId());
        // A pending purchase of an unloaded SKU still reaches the delegate, with a bare product
        // built from its id.
        final MRGSBillingProduct product = (availableProduct != null)
                ? availableProduct
                : new BillingProduct(purchase.getProductId());
        final String payload = payloadStorage.getPayload(purchase.getProductId()).orElse("");
        notifyPendingPurchase(new BankPurchaseResult(purchase.getProductId(), product, purchaseResult, payload));
    }

    private void completePurchase(@NonNull Purchase2 purchase) {
        MRGSLog.function();
        // The cast holds because the cache stores only MyGamesProduct; a purchase whose SKU was
        // never loaded fails with code 3 instead.
        final MyGamesProduct product = (MyGamesProduct) getProductInfo(purchase.getProductId());
        if (product != null) {
            final String productInfo = product.getRawProduct().toJson();
            final String purchaseData = purchase.toJson();
            final String payload = payloadStorage.getPayload(purchase.getProductId()).orElse("");
            logPurchaseData(productInfo, purchaseData, payload);
            final BankTransaction purchaseResult = new BankTransaction();
            purchaseResult.setTransactionId(purchase.getOrderId());
            purchaseResult.setRawPurchaseResult(purchase.toJson());
            // Writes the transaction onto the cached product itself, so later getProductInfo calls
            // for this SKU return the last completed transaction.
            product.transactionId = purchaseResult.getTransactionId();
            product.rawPurchaseInfo = purchaseResult.getRawPurchaseResult();
            notifySuccessfulPurchase(Optional.of(new BankPurchaseResult(product.getSku(), product, purchaseResult, payload)));
        } else {
            failPurchase(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Purchase item is null"),
                    getProductInfo(purchase.getProductId()));
        }
    }

    private void logPurchaseData(String productInfo, String purchaseData, String payload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + productInfo);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + payload);
    }

    private void startPurchase(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Set before any check, so that a failure or cancel reported later can still find the
        // requested SKU.
        pendingRequest = Optional.of(request);
        // Checks run in this order: SKU loaded, activity present, user known, payload at most 255
        // bytes; the first one that fails ends the purchase with a failed result.
        final MyGamesProduct product = (MyGamesProduct) getProductInfo(request.getProductId());
        // An unloaded SKU fails with code 3 and a bare product, so the result still names the
        // requested SKU.
        if (product == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId());
            failPurchase(error, new BillingProduct(request.getProductId()));
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null");
            failPurchase(error, product);
            return;
        }

        final Optional<String> userIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!userIdOptional.isPresent()) {
            failPurchase(MRGSBillingError.unknownUser(), product);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // Counts encoded bytes, not characters: on Android the default charset is UTF-8, so 128
        // two-byte characters make 256 bytes and fail, while 255 ASCII characters pass. A null
        // payload skips the check.
        if (developerPayload != null
                && (developerPayload.getBytes().length > 255)) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded " +
                    "(MAX 255)");
            failPurchase(error, product);
            return;
        }
        // Stored under the SKU so completePurchase and recordPurchase can return it with the
        // result.
        payloadStorage.putPayload(request.getProductId(), developerPayload);
        BillingMetrics.logPurchasingEvent();
        final MRGSDevice device = MRGSDevice.getInstance();
        final MRGSApplication application = MRGSApplication.getInstance();
        // The device id is delivered asynchronously; the purchase flow launches only once it
        // arrives, using the activity captured before the wait.
        device.getOpenUDID(openUdid -> {
            // A purchase only reaches this point with a cached product, and products are cached
            // only after a successful load, which also sets storeTitle, so the title is the one
            // from the latest successful load.
            final PurchaseRequest purchaseRequest = PurchaseRequest.newBuilder()
                .setProduct(product.getRawProduct())
                .setAppId(application.getAppId())
                .setUserId(userIdOptional.get())
                .setDeveloperPayload(developerPayload)
                .setAuthToken(MyGamesUrlBuilder.getAuthToken())
                .setDeviceId(openUdid)
                .setCountry(device.getCountry())
                .setLanguage(device.getLanguage())
                .setAppVersion(application.getApplicationVersion())
                .setAppBuild(application.getApplicationBuild())
                .setTitle(storeTitle)
                .setAppsFlyerId(appsFlyerId)
                .setPromoCode(request.getPromoCode())
                .setStoreCountryCode(DeviceUtils.getGPStoreCountryCode())
                .build();
            billingClient.launchPurchaseFlow(activity, purchaseRequest);
        });
    }

    @VisibleForTesting
    protected class SkuDetailsCollector implements Collector<List<MyGamesProduct>>, ProductsListener {
        private final MyGamesBilling billingClient;
        /**
         * Maps each SKU to its requested type; a SKU listed twice keeps the last type, while the
         * batch keeps both entries.
         */
        private final Map<String, String> skuTypes = new TreeMap<>();
        /**
         * Holds at most one batch, since the constructor puts every SKU into a single list.
         */
        private final Queue<List<String>> pendingBatches = new LinkedList<>();
        private final ArrayList<MyGamesProduct> products;
        private ResultCallback<List<MyGamesProduct>> resultCallback;

        SkuDetailsCollector(MyGamesBilling client, MRGSBillingEntities.MRGSBankProductsRequest request) {
            billingClient = client;
            products = new ArrayList<>(request.getItems().size());
            final List<String> skuBatch = new ArrayList<>();
            for (MRGSPair<String, String> pair : request.getItems()) {
                skuTypes.put(pair.first, pair.second);
                skuBatch.add(pair.first);
            }

            // An empty request adds no batch, and collect then reports success with no products.
            if (skuBatch.size() > 0) {
                pendingBatches.add(skuBatch);
            }
        }

        @Override
        public void onProductsLoaded(@NonNull BillingResult2 response, @Nullable String title,
                                     @Nullable List<ProductDetails2> list) {
            if (response.getResponseCode() == 0) {
                if (list != null) {
                    addProductDetails(list);
                }
                MRGSLog.d("Loading skuDetails OK. Result: title - " + title + " products - " + list);
                // Writes the outer storeTitle, which every later purchase request carries.
                storeTitle = title;
                resultCallback.onSuccess(products);
            } else {
                MRGSLog.error("Error loading skuDetails. Response code: " + response.getResponseCode());
                // Any non-zero code fails with code 1, carrying the client's code in the message.
                resultCallback.onFailed(MRGSBillingError.MyGamesBillingError(1, "Error loading skuDetails. " +
                        "Response code: " + response.getResponseCode()));
            }
        }

        @Override
        public void collect(@NonNull ResultCallback<List<MyGamesProduct>> callback) {
            resultCallback = callback;
            // Only the first queued batch is sent; the reply goes to onProductsLoaded on this
            // collector.
            final List<String> pendingBatch = pendingBatches.poll();
            if (pendingBatch != null) {
                final ProductQuery query = ProductQuery.builder()
                        .setSkus(pendingBatch)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();
                billingClient.processAuthResult(query, this);
            } else {
                callback.onSuccess(products);
            }
        }

        private void addProductDetails(@NonNull List<ProductDetails2> details) {
            for (ProductDetails2 skuDetail : details) {
                MyGamesProduct product = MyGamesProduct.fromRawProduct(skuDetail);
                // The type comes from the request; a product id the request did not list gets a
                // null type.
                product.type = skuTypes.get(skuDetail.getProductId());
                products.add(product);
            }
        }
    }
}
