/*
 * Adapts the Samsung in-app purchase helper to the MRGS billing interface. It loads product
 * details into a SKU-keyed map and starts payments. It then takes the store's callbacks and queues
 * each completed or restored purchase for receipt checking through the transfer manager. The
 * server's verdict returns through requestSuccess or requestFail, which notify the delegate on the
 * UI thread; on success the helper is also asked to consume the item. pendingProduct carries the
 * purchase in flight from startPurchase, owned-list restore or onPayment through to
 * requestSuccess, and pendingSkus stops a SKU from being queued again while its answer is
 * outstanding.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.OperationModeMapper;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as its own listener for every helper call, so each Samsung callback lands on one of the on*
 * methods below, and as the validation listener for server answers.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class SamsungBilling extends MRGSBilling implements OnGetProductsDetailsListener, OnPaymentListener,
        OnGetOwnedListListener, OnConsumePurchasedItemsListener, OnPurchaseValidationListener {

    static final String LOG_TAG = "MRGSSamsungBilling";

    /**
     * Empty until setDelegate is given a non-null delegate; every notification checks isPresent,
     * so events that arrive without a delegate are dropped, not queued.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Filled only by convertProducts, which clears it on each successful load; every value is a
     * BillingProduct, which the casts after getProductInfo rely on. A TreeMap with natural
     * ordering throws NullPointerException on a null key, which requestFail catches.
     */
    Map<String, MRGSBillingProduct> loadedProducts = new TreeMap<>();

    /**
     * Obtained and given its operation mode in the constructor; all store calls go through it.
     */
    IapHelper iapHelper;

    /**
     * Read only in onGetProducts, so a change takes effect at the next successful product load.
     */
    private boolean autoRestore;
    /**
     * Set by startPurchase, by onGetOwnedProducts for each restored item (so with several owned
     * items only the last one remains), or by onPayment from the purchase's item id. Cleared only
     * after the consume request in requestSuccess; failure and cancel paths leave it as it was.
     */
    private Optional<BillingProduct> pendingProduct = Optional.empty();
    /**
     * Synchronized because SKUs are added on the thread that queues verification and removed
     * inside the UI-thread lambdas of requestSuccess and requestFail.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());

    /**
     * Holds the developer payload per SKU from startPurchase until onPayment reads it back into
     * the pending product.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    @NonNull
    public static SamsungBilling create(MRGSSamsungBillingParams samsungBillingParams) {
        return new SamsungBilling(samsungBillingParams);
    }

    @VisibleForTesting
    SamsungBilling(MRGSSamsungBillingParams samsungBillingParams) {
        MRGSLog.d("MRGSSamsungBilling init with: " + samsungBillingParams);

        // Both checks come before the mapping below, which reads the operation mode from the
        // params object.
        Preconditions.checkNotNull(samsungBillingParams, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(samsungBillingParams.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");
        // Uses the application context from MRGService instead of any Activity.
        iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        iapHelper.setOperationMode(OperationModeMapper.toHelperOperationMode(samsungBillingParams.getOperationMode()));
    }

    // Set auto restore transactions
    @Override
    public void autoRestoreTransactions(boolean isAutoRestore) {
        // Only stores the flag; no restore runs here.
        autoRestore = isAutoRestore;
    }

    @Override
    public void buyItem(String productId) {
        // An empty payload passes the length check in startPurchase and is sent to the store as
        // is.
        buyItem(productId, "");
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    @NonNull
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // A new list, so callers cannot alter the map; the order is by SKU because the map is a
        // TreeMap.
        return new ArrayList<>(loadedProducts.values());
    }

    @Override
    @Nullable
    public MRGSBillingProduct getProductInfo(@NonNull String productId) {
        // Null when products have not been loaded yet or the SKU was absent from the last load.
        return loadedProducts.get(productId);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only a result code of 0 counts as available; any other code from the helper yields
        // false.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> arrayList) {
        // Without an error object there is no status to check, so the consume result is ignored.
        if (errorVo == null) {
            return;
        }

        // On a non-zero code the consumed list is not read; consumption has no effect here beyond
        // logging.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }

        // log consumed items
        for (ConsumeVo consumed : arrayList) {
            MRGSLog.d("Samsung billing Consumed item " + consumed.dump());
        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList) {
        // A null error object stops processing before the owned list is read.
        if (errorVo == null) {
            return;
        }

        // A non-zero code is logged, but the loop below still runs over ownedList.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
        }

        // restore purchases
        for (OwnedProductVo owned : ownedList) {
            // we can get list of purchased and subscribed list here. Filter purchased items
            if (owned.getType().equals("item") && owned.getIsConsumable()) {
                // The lookup needs products already loaded; owned items whose SKU is not in
                // loadedProducts are only logged.
                BillingProduct billingProduct = (BillingProduct) getProductInfo(owned.getItemId());
                if (billingProduct != null) {
                    billingProduct.transactionReceipt = owned.getPurchaseId();
                    billingProduct.transactionId = owned.getPaymentId();
                    billingProduct.developerPayload = owned.getPassThroughParam();
                    // Made pending so requestSuccess can fill the transaction and consume this
                    // purchase.
                    pendingProduct = Optional.of(billingProduct);
                    // No verify URL exists for a restored item, so none is posted; a SKU already
                    // awaiting an answer is skipped inside sendPurchaseForVerification.
                    sendPurchaseForVerification(
                            billingProduct,
                            owned.getPaymentId(),
                            owned.getPurchaseId(),
                            null,
                            getPurchaseTime(owned)
                    );
                } else {
                    MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + owned.getItemId());
                }
            }
        }
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productsVo) {
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);

        // A missing error object is reported to the delegate as a failure with code 0, and
        // autoRestore is not triggered.
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(
                    0,
                    "Unknown error loading products info from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(mrgsError));
            }
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
            // Store error codes are wrapped with SamsungError, which keeps the store's own code
            // and text.
            MRGSError mrgsError = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(mrgsError));
            }
            return;
        }

        // The map is rebuilt before the delegate hears of it, so getProductInfo already works
        // inside onReceiveProductsResponse.
        ArrayList<MRGSBillingProduct> warehouseProducts = convertProducts(productsVo);
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(BankProductsResponse.newInstance(warehouseProducts, Collections.emptyList()));
        }

        // Restore runs only after a successful load, because onGetOwnedProducts finds products
        // through loadedProducts.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // 1. user canceled ??
        if (errorVo != null && errorVo.getErrorCode() == 1) {
            handleCancelledPurchase(pendingProduct.orElse(null));
            return;
        }

        // 2 something went wrong
        if (errorVo == null && purchaseVo == null) {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "Unknown error onPayment from Samsung Store");
            MRGSLog.error(mrgsError.getErrorText());

            if (delegate.isPresent()) {
                String productId = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(productId, pendingProduct.orElse(null), mrgsError, "");
                delegate.get().onReceiveFailedPurchase(bankPurchaseResult);
            }
            return;
        }

        // 3 something went wrong
        if (errorVo != null && errorVo.getErrorCode() != 0) {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                    String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode())
            );
            MRGSLog.error(mrgsError.getErrorText());

            if (delegate.isPresent()) {
                String productId = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(productId, pendingProduct.orElse(null), mrgsError, "");
                delegate.get().onReceiveFailedPurchase(bankPurchaseResult);
            }
            return;
        }

        // 4 null?
        if (purchaseVo == null) {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "onPayment don't have error, but also don't have purchaseVo");
            MRGSLog.error(mrgsError.getErrorText());

            if (delegate.isPresent()) {
                String productId = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(productId, pendingProduct.orElse(null), mrgsError, "");
                delegate.get().onReceiveFailedPurchase(bankPurchaseResult);
            }
            return;
        }

        // fill purchase info in case pending product was not filled
        if (!pendingProduct.isPresent()) {
            Object loadedProduct = getProductInfo(purchaseVo.getItemId());
            if (loadedProduct == null) {
                MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "Samsung onPayment item is null");
                if (delegate.isPresent()) {
                    String productId = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                    BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(productId, pendingProduct.orElse(null), mrgsError, "");
                    delegate.get().onReceiveFailedPurchase(bankPurchaseResult);
                }
                return;
            }

            BillingProduct billingProduct = (BillingProduct) loadedProduct;
            billingProduct.transactionId = purchaseVo.getPaymentId();
            billingProduct.transactionReceipt = purchaseVo.getPurchaseId();
            pendingProduct = Optional.of(billingProduct);
        }

        // lets restore developer payload from storage
        Optional<String> developerPayload = payloadStorage.getPayload(pendingProduct.get().sku);
        if (developerPayload.isPresent()) {
            pendingProduct.get().developerPayload = developerPayload.get();
        }

        // From here the purchase is checked for its payment and purchase ids and, if both exist,
        // queued for server verification.
        handlePaymentResult(purchaseVo, pendingProduct.get());
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        // not supported
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void requestFail(int errorCode, String error, String productId, MRGSMap extra) {
        // Runs on the UI thread so the delegate is always called there, whatever thread reported
        // the failure.
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(LOG_TAG, "request fail for item: " + productId);
            BillingProduct billingProduct;
            try {
                // Local failures pass "" as product id, which normally finds nothing. For example,
                // buying unknown SKU "x" ends here with an empty BillingProduct, pendingSkus fully
                // cleared, and a failure whose SKU is empty.
                billingProduct = (BillingProduct) getProductInfo(productId);
                if (billingProduct != null) {
                    pendingSkus.remove(billingProduct.getSku());
                } else {
                    billingProduct = new BillingProduct();
                    // Without a known SKU the pending entry cannot be singled out, so every
                    // pending SKU is released.
                    pendingSkus.clear();
                }
            } catch (NullPointerException ignored) {
                billingProduct = new BillingProduct();
                pendingSkus.clear();
            }

            // The failure text is sent to the pay log server whether or not a delegate is set.
            MRGSPayLog.instance().sendToServer(error);
            if (delegate.isPresent()) {
                // The raw purchase result is added only when the factory's transaction is a
                // BankTransaction.
                MRGSBillingEntities.MRGSBankTransaction transaction = SamsungBillingParamsFactory.toTransaction(billingProduct);
                if (transaction instanceof BankTransaction) {
                    ((BankTransaction) transaction).setRawPurchaseResult(billingProduct.transactionReceipt);
                }
                MRGSError mrgsError = MRGSBillingError.MRGSBillingError(errorCode, error);
                BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(
                        billingProduct.getSku(),
                        billingProduct,
                        transaction,
                        mrgsError,
                        billingProduct.developerPayload
                );
                delegate.get().onReceiveFailedPurchase(bankPurchaseResult);
            }
        });
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        fetchProductsInfo();
    }

    @Override
    public void requestSuccess(@NonNull ValidationResultV2 validationResult, @NonNull MRGSMap data) {
        // Like requestFail, delivers on the UI thread; the product id comes from the server's
        // validation result, not from pendingProduct.
        MRGSThreadUtil.runOnUiThread(() -> {
            String productId = validationResult.getProductId();

            MRGSPayLog.log(LOG_TAG, "request success for item: " + productId);
            BillingProduct billingProduct;
            billingProduct = (BillingProduct) getProductInfo(productId);
            if (billingProduct != null) {
                // Releases the SKU so a later purchase or restore of it can be queued again; an
                // unknown SKU clears all entries.
                pendingSkus.remove(billingProduct.getSku());
            } else {
                pendingSkus.clear();
            }

            if (delegate.isPresent()) {
                BankTransaction transaction = new BankTransaction();
                // Transaction ids come from pendingProduct, which restore or payment filled before
                // the purchase was queued.
                transaction.setTransactionId(pendingProduct.isPresent() ? pendingProduct.get().transactionId : "");
                transaction.setRawPurchaseResult(pendingProduct.isPresent() ? pendingProduct.get().transactionReceipt : "");
                // Reads back the purchase time that sendPurchaseForVerification stored under
                // SENDING_PARAMS/SAMSUNG_ITEM in the sent request.
                transaction.setOriginalPurchaseTime(getOriginalPurchaseTime(data));
                // Fields returned by the server are merged over the locally built transaction.
                BillingUtils.mergeTransactionData(transaction, validationResult);

                BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(
                        productId,
                        billingProduct,
                        transaction,
                        billingProduct.developerPayload
                );

                delegate.get().onReceiveSuccessfulPurchase(bankPurchaseResult);
            }

            // The pay log is cleared after a success; requestFail instead sends its text to the
            // server.
            MRGSPayLog.instance().clear();


            if (pendingProduct.isPresent()) {
                // transactionReceipt holds the store's purchase id, which is what consumption
                // takes; the answer arrives in onConsumePurchasedItems. Clearing pendingProduct
                // afterwards lets the next purchase start without stale ids.
                iapHelper.consumePurchasedItems(pendingProduct.get().transactionReceipt, this);
                pendingProduct = Optional.empty();
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Results arrive in onGetOwnedProducts, which re-verifies only consumable items.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // A null delegate becomes empty, turning later notifications into no-ops.
        this.delegate = Optional.ofNullable(delegate);
    }

    private void fetchProductsInfo() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        // Results arrive in onGetProducts, which replaces loadedProducts.
        iapHelper.getProductsDetails("", this);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        // Rejected with code 3 and an empty product id, so requestFail clears every pending SKU.
        if (getProductInfo(productId) == null) {
            requestFail(3, "Invalid SKU: " + productId, "", null);
            return;
        }

        // A null payload is normalized here; the request-based overload passes the request's
        // payload straight to startPurchase.
        if (developerPayload == null) {
            developerPayload = "";
        }
        MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload);
        startPurchase(purchaseRequest);

    }

    @Override
    public void isBillingAvailable(
            @NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    private void startPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        // The diagnostic counter is bumped before any validation, so rejected attempts are counted
        // too.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        BillingProduct billingProduct = (BillingProduct) getProductInfo(request.getProductId());
        if (billingProduct == null) {
            requestFail(3, "Invalid SKU: " + request.getProductId(), "", null);
            return;
        }

        // A purchase needs a known current user; without one it fails with code 2 before any store
        // call.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse("");
        // The limit is in bytes of the platform default charset, not characters: on Android's
        // UTF-8, 128 Cyrillic letters take 256 bytes and are rejected with code 1.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)", request.getProductId(), null);
            return;
        }


        // Set before the payment starts so onPayment, including the cancel path, can find the
        // product.
        pendingProduct = Optional.of(billingProduct);
        // keep the payload so it can be restored after the payment
        payloadStorage.putPayload(request.getProductId(), developerPayload);
        // The helper is started on the UI thread, and its result returns through onPayment.
        MRGSThreadUtil.runOnUiThread(() -> iapHelper.startPayment(request.getProductId(), (developerPayload == null) ? "" : developerPayload, false, SamsungBilling.this));
    }


    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request fails with code 3 and an empty product id.
        if (request == null) {
            requestFail(3, "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }

        startPurchase(request);
    }

    private void handleCancelledPurchase(@Nullable BillingProduct billingProduct) {
        MRGSLog.function();

        // For a purchase just started, transactionId and transactionReceipt may still hold
        // nothing, or values from an earlier verification of the same product object.
        if (billingProduct != null) {
            BankTransaction bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(billingProduct.transactionId);
            bankTransaction.setRawPurchaseResult(billingProduct.transactionReceipt);

            BankPurchaseResult bankPurchaseResult = new BankPurchaseResult(
                    billingProduct.getSku(),
                    billingProduct,
                    bankTransaction,
                    billingProduct.developerPayload);
            bankPurchaseResult.error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");

            deliverCancelledPurchase(bankPurchaseResult);
        } else {
            // Without a pending product the delegate still hears of the cancellation, with an
            // empty SKU and no product.
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase but purchase item is empty");
            BankPurchaseResult bankPurchaseResult = new BankPurchaseResult("", null, error, "");
            deliverCancelledPurchase(bankPurchaseResult);
        }
    }

    private void deliverCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // Posted to the UI thread like the other delegate notifications from this class.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void sendPurchaseForVerification(@NonNull BillingProduct billingProduct, String transactionId, String transactionReceipt,
                   @Nullable String verifyUrl, long purchaseTimeMillis) {
        // A SKU already awaiting a server answer is dropped silently, so a payment callback and a
        // restore for the same SKU queue one request only.
        if (pendingSkus.contains(billingProduct.getSku())) {
            return;
        }

        MRGSPayLog.log(LOG_TAG, "verify purchase on server");

        MRGSMap billingItemMap = new MRGSMap();
        billingItemMap.put("localizedDescription", billingProduct.description);
        billingItemMap.put("localizedTitle", billingProduct.title);
        billingItemMap.put("productIdentifier", billingProduct.sku);
        // Micros become major units only when they parse as positive and a currency is present:
        // "990000" with a currency gives 0.99. Otherwise, or if parsing throws, the store's price
        // string is sent.
        try {
            long priceMicros = Long.parseLong(billingProduct.getPriceMicros());
            String currency = billingProduct.getCurrency();
            if (priceMicros > 0 && !MRGSStringUtils.isEmpty(currency)) {
                billingItemMap.put("price", priceMicros * 1E-6);
                billingItemMap.put("localeIdentifier", currency);
            } else {
                billingItemMap.put("price", billingProduct.price);
            }
        } catch (Throwable th) {
            billingItemMap.put("price", billingProduct.price);
        }

        MRGSMap samsungMap = new MRGSMap();
        samsungMap.put("productId", billingProduct.sku);
        samsungMap.put("transaction_id", transactionId);
        samsungMap.put("price_amount_micros", billingProduct.getPriceMicros());
        samsungMap.put("price_currency_code", billingProduct.getCurrency());
        samsungMap.put("type", billingProduct.type);
        // Stored so requestSuccess can read it back from the same map through
        // getOriginalPurchaseTime.
        samsungMap.put("originalPurchaseTime", purchaseTimeMillis);

        MRGSMap requestParams = new MRGSMap();
        MRGSMap getParams = new MRGSMap();
        // The GET part names the receipt-check action and carries the SKU as "sq".
        getParams.put("action", "BankCheckReceipt");
        getParams.put("sq", billingProduct.sku);
        requestParams.put("GET", getParams);

        // Stored on the shared product object, which is the same instance kept in loadedProducts.
        billingProduct.transactionId = transactionId;
        billingProduct.transactionReceipt = transactionReceipt;

        MRGSMap postParams = new MRGSMap();
        postParams.put("transactionReceipt", transactionReceipt);
        // transactionIdentifier carries the SKU; the store's payment id goes in transactionId.
        postParams.put("transactionIdentifier", billingProduct.sku);
        postParams.put("transactionId", transactionId);
        postParams.put("product", billingItemMap);
        postParams.put("platform", "Android");
        postParams.put("billing", "samsung");
        if (!MRGSStringUtils.isEmpty(billingProduct.developerPayload)) {
            postParams.put("developerPayload", billingProduct.developerPayload);
        }

        // Only live payments supply a verify URL; restored purchases pass null, so the key is left
        // out.
        if (MRGSStringUtils.isNotEmpty(verifyUrl)) {
            postParams.put("verifyUrl", verifyUrl);
        }

        requestParams.put("POST", postParams);

        MRGSMap sendingParams = new MRGSMap();
        // These flags and the SAMSUNG_ITEM map ride in the request itself for the transfer
        // manager, which returns the map to requestSuccess.
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        sendingParams.put("SAMSUNG_ITEM", samsungMap);
        requestParams.put("SENDING_PARAMS", sendingParams);

        MRGSLog.vp("billing params2Send = " + requestParams);
        // Marked pending just before queuing; the mark is removed only by requestSuccess or
        // requestFail.
        pendingSkus.add(billingProduct.getSku());
        MRGSTransferManager.addToSendingBuffer(requestParams);
        MRGSLog.d("Product info was send");
    }

    private void handlePaymentResult(PurchaseVo purchaseVo, BillingProduct billingProduct) {
        // Failures from here carry the SKU, so requestFail removes only that SKU from pendingSkus.
        if (purchaseVo == null) {
            requestFail(0, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", billingProduct.sku, null);
            return;
        }

        String paymentId = purchaseVo.getPaymentId();
        // A missing payment id or purchase id fails with code 3, since neither the transaction id
        // nor the receipt could be filled.
        if (MRGSStringUtils.isEmpty(paymentId)) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", billingProduct.sku, null);
            return;
        }

        String purchaseReceiptWrapper = purchaseVo.getPurchaseId();
        if (MRGSStringUtils.isEmpty(purchaseReceiptWrapper)) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", billingProduct.sku, null);
            return;
        }
        sendPurchaseForVerification(
                billingProduct,
                paymentId,
                purchaseReceiptWrapper,
                purchaseVo.getVerifyUrl(),
                getPurchaseTime(purchaseVo));
    }

    private BillingProduct toBillingProduct(ProductVo productsVo) {
        BillingProduct billingProduct = new BillingProduct();
        billingProduct.sku = productsVo.getItemId();
        billingProduct.title = productsVo.getItemName();
        billingProduct.description = productsVo.getItemDesc();
        billingProduct.price = productsVo.getItemPriceString();
        billingProduct.currency = productsVo.getCurrencyCode();
        // Rounded rather than truncated because price times 1E6 is floating point: 0.99 gives
        // 989999.99…, which rounds to 990000.
        billingProduct.priceMicros = String.valueOf(Math.round(productsVo.getItemPrice() * 1E6));
        // Only "subscription" maps to "subs"; every other store type becomes "cons".
        if (productsVo.getType().equals("subscription")) {
            billingProduct.type = "subs";
        } else {
            billingProduct.type = "cons";
        }
        return billingProduct;
    }

    private ArrayList<MRGSBillingProduct> convertProducts(ArrayList<ProductVo> productsVo) {
        // The map is cleared first, so SKUs missing from the latest response disappear. A SKU
        // repeated in the response keeps its last entry in the map but appears twice in the
        // returned list.
        ArrayList<MRGSBillingProduct> warehouseProducts = new ArrayList<>(productsVo.size());
        loadedProducts.clear();
        for (ProductVo product : productsVo) {
            BillingProduct billingProduct = toBillingProduct(product);
            loadedProducts.put(billingProduct.sku, billingProduct);
            warehouseProducts.add(billingProduct);
        }
        return warehouseProducts;
    }

    private long getPurchaseTime(@NonNull PurchaseVo purchaseVo) {
        return parseDate(purchaseVo.getPurchaseDate());
    }

    private long getPurchaseTime(@NonNull OwnedProductVo owned) {
        return parseDate(owned.getPurchaseDate());
    }

    // return purchase millis
    private long parseDate(String dateString) {
        try {
            // A fresh formatter per call, since one SimpleDateFormat must not be shared across
            // threads; parsing uses the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = simpleDateFormat.parse(dateString);
            if (date != null) {
                return date.getTime();
            } else {
                return 0L;
            }
        } catch (Exception e) {
            // Null, empty or malformed dates all yield 0 instead of an exception.
            return 0L;
        }
    }

    private long getOriginalPurchaseTime(@NonNull MRGSMap params) {
        try {
            // The unboxing cast needs a Long at that path; a missing value or another number type
            // throws and yields 0.
            return (long) params.getFromPath("SENDING_PARAMS", "SAMSUNG_ITEM", "originalPurchaseTime");
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        //not supported by this store
    }
}
