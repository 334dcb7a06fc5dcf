/*
 * Connects the MRGS billing API to Amazon's in-app purchasing and licensing SDK. Product requests
 * go to the store, and the results are cached by SKU in `products`. Purchases and restores produce
 * receipts, and each receipt is sent for server validation through `verifyPurchaseOnServer`. The
 * server's answer comes back through `requestSuccess` or `requestFail`, which report fulfillment
 * to Amazon and tell the delegate. State is shared between store callbacks, a background restore
 * thread and the UI thread through concurrent maps. Every delegate callback is posted to the UI
 * thread, and each purchase result also checks whether a running restore has finished.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.AmazonBillingUtils;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PurchaseRecord;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as both the Amazon store listener and the validation listener. Instances come only from
 * `create()`, which registers the new object with the store.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AmazonBilling extends MRGSBilling implements PurchasingListener, OnPurchaseValidationListener
{
    /**
     * Prefix used in a few debug log lines. `LOG_TAG` is used for the pay log and the Android log
     * instead.
     */
    private static final String TAG = "a";
    private static final String LOG_TAG = "AmazonBilling ";

    /**
     * Page opened by `openSubscriptionManager` through an ACTION_VIEW intent.
     */
    private static final String SUBSCRIPTIONS_URL = "https://www.amazon.com/yourmembershipsandsubscriptions";
    /**
     * Preferences file that maps each receipt id to the MRGS user who was logged in when the
     * purchase succeeded. A restore reads it to find who owns the receipt.
     */
    private static final String RECEIPT_PREFERENCES_NAME = "amazon.receipt.preferences";
    /**
     * Cached product data counts as fresh for five minutes after the last successful load. After
     * that, `loadProducts2` asks the store again.
     */
    private static final long PRODUCTS_CACHE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Stays empty until `setDelegate` is called. Every notify method checks for it, so events that
     * arrive with no delegate are dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * When true, every products-loaded notification, including ones answered from the cache,
     * starts `restoreTransaction`.
     */
    private boolean autoRestore;
    /**
     * Guards against overlapping restores. It is set in `restoreTransaction` and cleared either by
     * `checkRestoreComplete` or by the completion consumer in `onPurchaseUpdatesResponse`, which
     * can run on another thread.
     */
    private volatile boolean restoreRunning;

    /**
     * Wall-clock time of the last successful product response. Zero means never loaded, so the
     * first request is always treated as expired.
     */
    private long lastProductsLoadTime = 0;

    // key=sku
    private final Map<String, MRGSBillingProduct> products = new ConcurrentHashMap<>();

    /**
     * Receipts still being processed in the current restore, keyed by receipt id. Each one is
     * removed when its validation or its error finishes, and the map becoming empty is what ends
     * the restore.
     */
    private final Map<String, ReceiptRecord> pendingReceipts = new ConcurrentHashMap<>();
    /**
     * Links an in-flight purchase's Amazon request id to its product. A failed response carries no
     * receipt, so this is the only way `handlePurchaseFailure` can find the product. The entry is
     * removed once the response is handled.
     */
    private final Map<RequestId, MRGSBillingProduct> pendingPurchases = new ConcurrentHashMap<>();

    private final PayloadStorage payloadStorage;
    private final TransactionStorage transactionStorage;

    /**
     * Set by the license callback. When true, `verifyPurchaseOnServer` makes up a successful
     * validation locally instead of sending the receipt.
     */
    private boolean sandboxMode = false;

    /**
     * Receipts sent for validation that have no answer yet, keyed by receipt id. It blocks
     * duplicate submissions and lets `requestSuccess` get the original `Receipt` back.
     */
    private final Map<String, ReceiptRecord> pendingFulfillments =
            Collections.synchronizedMap(new HashMap<String, ReceiptRecord>());

    /**
     * Fails with ClassNotFoundException when the licensing SDK class is missing, so `create()`
     * never returns a half-working instance. Errors during listener registration are only logged,
     * and the object is still built.
     */
    private AmazonBilling(final @NonNull Context context) throws ClassNotFoundException
    {
        payloadStorage = new PayloadStorage();
        transactionStorage = new TransactionStorage(() -> (long) MRGService.getInstance().getServerTime());

        Class.forName("com.amazon.device.drm.LicensingService");

        // Listener registration, the activity-visible notice and the license check all run on the
        // UI thread. A purchase started before this runs has no registered listener.
        MRGSThreadUtil.runOnUiThread(() -> {
            try {
                PurchasingService.registerListener(context, AmazonBilling.this);
                final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    AmazonBillingUtils.notifyActivityVisible(currentActivity);
                }

                // Until this callback arrives, `sandboxMode` stays false and receipts go to the
                // server.
                LicensingService.verifyLicense(context, response -> handleLicenseResponse(response));
            } catch (Exception e) {
                MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", e);
            }

        });
    }

    /**
     * Posts a product-load error to the delegate on the UI thread.
     */
    private void notifyProductsError(@NonNull final MRGSBillingEntities.MRGSBankProductsResponse baseError) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(baseError);
            }
        });
    }

    @NonNull
    public static AmazonBilling create() throws ClassNotFoundException
    {
        return new AmazonBilling(appContext());
    }

    @Override
    public String getBillingName()
    {
        return "amazon";
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void requestProductsInfo(final @Nullable MRGSBillingEntities.MRGSBankProductsRequest request)
    {
        MRGSLog.function();
        // A null or empty request fails with code 3 through the delegate, and the store is never
        // called.
        if (request == null || request.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }

        // Only the first element of each pair is used, as a SKU. Duplicate SKUs collapse because
        // they go into a Set.
        final Set<String> productIds = new HashSet<>();
        for (MRGSPair pair : request.getItems()) {
            productIds.add((String) pair.first);
        }
        loadProducts2(productIds);
    }

    @Override
    public @Nullable MRGSBillingProduct getProductInfo(String sku)
    {
        // Returns null for a null, empty or never-loaded SKU. Otherwise it returns the shared
        // cached object, which other methods change in place.
        if (sku == null || sku.length() == 0 || !products.containsKey(sku)) {
            return null;
        }
        return products.get(sku);
    }

    @Override
    public @NonNull List<MRGSBillingProduct> getLoadedProducts()
    {
        MRGSLog.function();
        // Returns a copy, so callers never iterate the live concurrent map.
        return new ArrayList<>(products.values());
    }

    @Override
    public void requestSuccess(@NonNull final ValidationResultV2 validationResult,
                               final @NonNull MRGSMap params2Send)
    {
        // Called after the server accepts a receipt. The receipt id is read back from
        // `POST.transactionId` in the map built by `verifyPurchaseOnServer`, because
        // `validationResult` is not used as its source.
        final String productId = validationResult.getProductId();
        MRGSPayLog.log(LOG_TAG, "request success for item: " + productId);
        // Clears the buffered pay log once a validation succeeds.
        MRGSPayLog.instance().clear();

        final Object transactionId = params2Send.getFromPath("POST", "transactionId");
        String storedReceiptId = transactionId != null ? transactionId.toString() : null;
        if (storedReceiptId == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Unknown receiptId"),
                    getProductInfo(productId));
            return;
        }

        // The receipt is removed from stored users, the restore set and pending validations before
        // any check. A missing fulfillment record, such as a second success for the same receipt,
        // then ends as an error, and Amazon is not notified.
        removeStoredReceipt(storedReceiptId);
        pendingReceipts.remove(storedReceiptId);
        final ReceiptRecord receiptRecord = pendingFulfillments.remove(storedReceiptId);
        if (receiptRecord == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "couldn't find purchase info."),
                    getProductInfo(productId));
            return;
        }

        // Fulfillment is reported to Amazon only here, after successful validation and only for a
        // receipt this object was tracking.
        PurchasingService.notifyFulfillment(storedReceiptId, FulfillmentResult.FULFILLED);

        final BillingProduct billingProduct = (BillingProduct) getProductInfo(productId);
        // Saves fresh, non-cached validations of any type except "cons", for example "subs" or
        // "noncons", under the current user. A later purchase response for the same receipt can
        // then be answered from storage in `handlePurchaseSuccess`.
        if (!validationResult.isCache() && billingProduct != null && !billingProduct.getType().equals("cons")) {
            final PurchaseRecord record =
                    new PurchaseRecord(receiptRecord.receiptId,
                            MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""),
                            validationResult.getOriginalJson());
            transactionStorage.saveTransaction(record);
        }

        // Payload saved by `startPurchase` under this product id, or "" when there is none.
        String developerPayload = payloadStorage.getPayload(productId).orElse("");
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(receiptRecord.receiptId);
        transaction.setRawPurchaseResult(receiptRecord.receipt.toJSON().toString());
        Date purchaseDate = receiptRecord.receipt.getPurchaseDate();
        // A missing purchase date becomes 0.
        transaction.setOriginalPurchaseTime(purchaseDate != null ? purchaseDate.getTime() : 0);
        BillingUtils.mergeTransactionData(transaction, validationResult);

        // The Optional is always present here, because it wraps a newly built object.
        notifySuccessfulPurchase(Optional.ofNullable(new BankPurchaseResult(productId,
                billingProduct, transaction, developerPayload)));
    }

    @Override
    public void requestFail(final int error,
                            final String errorText,
                            final String productId,
                            final MRGSMap params2Send)
    {
        MRGSPayLog.log(LOG_TAG, "request fail for item: " + productId);
        // `params2Send` may be null here. In that case no tracking state is cleared and the error
        // is still reported.
        final Object transactionId = params2Send != null ?
                params2Send.getFromPath("POST", "transactionId") : null;
        String storedReceiptId = transactionId != null ? transactionId.toString() : null;
        // Does the same cleanup as on success but never calls `notifyFulfillment`, so Amazon gets
        // no fulfillment result for this receipt.
        if (storedReceiptId != null) {
            removeStoredReceipt(storedReceiptId);
            pendingReceipts.remove(storedReceiptId);
            pendingFulfillments.remove(storedReceiptId);
        }

        // Sends the buffered pay log along with the server's error text.
        MRGSPayLog.instance().sendToServer(errorText);
        final BillingProduct billingProduct = (BillingProduct) getProductInfo(productId);
        if (billingProduct != null) {
            // Writes the receipt id, which may be null, onto the shared cached product so the
            // failure result carries it.
            billingProduct.transactionId = storedReceiptId;
        }
        reportPurchaseError(MRGSBillingError.MRGSBillingError(error, errorText), billingProduct);
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        // Availability means only that the Amazon IAP class can be loaded. The context is not
        // used.
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(final @NonNull Context context, final @Nullable MRGSBillingAvailableCallback callback)
    {
        // Answers at once on the calling thread, and does nothing when there is no callback.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void redeemPromoCode(final String code)
    {
        // Amazon doesn't redeem promo code
    }

    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();

        // The diagnostic call is recorded even when the restore below returns early.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // Restore needs cached product info to validate receipts. With no products loaded it
        // returns with no completion callback, and the same happens when a restore is already
        // running.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreRunning = true;
        // Drops receipts left from an earlier restore before asking for the full purchase history.
        // The `true` argument resets the cursor to the beginning.
        pendingReceipts.clear();
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void openSubscriptionManager(final @NonNull Activity activity)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(SUBSCRIPTIONS_URL));
        startActivityChecked(activity, intent);
    }

    @Override
    public void autoRestoreTransactions(final boolean restoreTransactions)
    {
        // The new value takes effect on the next products-loaded notification.
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (restoreTransactions ? "enabled" : "disabled"));
        autoRestore = restoreTransactions;
    }

    @MainThread
    private void checkRestoreComplete()
    {
        if (restoreRunning && pendingReceipts.isEmpty()) {
            restoreRunning = false;
            notifyRestoreCompleted();
        }
    }

    /**
     * Application context taken from MRGService, used by the constructor and for reading
     * preferences.
     */
    private static Context appContext()
    {
        return MRGService.getAppContext();
    }

    @Override
    public void buyItem(final String sku)
    {
        MRGSLog.function();
        // Same as buying with no developer payload.
        buyItem(sku, null);
    }

    public static void startActivityChecked(final @Nullable Activity activity, final @Nullable Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void buyItem(final String sku, final String developerPayload)
    {
        MRGSLog.function();
        // A null SKU is reported with no product attached.
        if (sku == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }


    @Override
    public void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        // A null request is reported with no product attached.
        if (request == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        startPurchase(request);
    }

    /**
     * Receives the product data requested for a set of SKUs.
     *
     * @param response response of request of item info for SKU
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {
        // On success every returned product is converted and cached, replacing any older entry
        // with the same SKU. Any other status becomes error code 3, with the status's enum ordinal
        // in the text.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL: {
                final Map<String, Product> productMap = response.getProductData();
                final List<MRGSBillingProduct> loadedProducts = new ArrayList<>(productMap.size());
                for (Product product : productMap.values()) {
                    BillingProduct product2Cache = convertProduct(product);
                    loadedProducts.add(product2Cache);
                    cacheProduct(product2Cache);
                }
                // A null unavailable-SKU set is replaced with an empty set, so the response never
                // holds null.
                final Set<String> unavailableProductIds = response.getUnavailableSkus() != null
                        ? response.getUnavailableSkus() : new HashSet<String>();
                // The timestamp changes only on success, so a failed load leaves the cache's
                // expiry as it was.
                lastProductsLoadTime = System.currentTimeMillis();
                notifyProductsLoaded(BankProductsResponse.newInstance(loadedProducts, unavailableProductIds));
                break;
            }
            case FAILED:
                //fall through
            default: {
                MRGSError error = MRGSBillingError.MRGSBillingError(
                        3, "Amazon just return failed status: " + response.getRequestStatus().ordinal());
                final MRGSBillingEntities.MRGSBankProductsResponse responseError = BankProductsResponse.newInstance(error);
                notifyProductsError(responseError);
                break;
            }
        }
    }

    /**
     * Receives the result of a purchase request.
     *
     * @param response response of purchasing product
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response)
    {
        // Both handlers run before the request id is removed, because `handlePurchaseFailure`
        // needs the `pendingPurchases` entry to find the product.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            handlePurchaseSuccess(response);
        } else {
            handlePurchaseFailure(response);
        }
        pendingPurchases.remove(response.getRequestId());
    }

    /**
     * A message handler called after request made for purchase updates.
     *
     * @param response purchase list
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
    {
        // Ends the restore directly: it logs the reason when one is given, clears the remaining
        // receipts, resets the flag and notifies completion. It is used on a failed status, an
        // empty receipt list, or when no receipt reached validation.
        final Consumer<String> onRestoreComplete = new Consumer<String>() {
            @Override
            public void accept(@Nullable String errorText) {
                if (MRGSStringUtils.isNotEmpty(errorText)) {
                    MRGSLog.d(errorText);
                }
                pendingReceipts.clear();
                restoreRunning = false;
                notifyRestoreCompleted();
            }
        };

        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            onRestoreComplete.accept("restoreTransaction failed: status - " + response.getRequestStatus().ordinal());
            return;
        }

        for (Receipt receipt : response.getReceipts()) {
            // Canceled receipts are only logged and never validated or reported.
            if (receipt.isCanceled()) {
                MRGSLog.d(TAG + " canceled purchase: " + receipt.getSku()
                        + " transactionId: " + receipt.getReceiptId()
                        + " purchase date: " + receipt.getPurchaseDate()
                        + " cancelData: " + receipt.getCancelDate());
                continue;
            }
            // Receipts are keyed by receipt id, so a repeated receipt replaces the earlier record
            // with the same id. Each record pairs the receipt with the user data from this
            // response.
            pendingReceipts.put(receipt.getReceiptId(), new ReceiptRecord(receipt, response.getUserData()));
        }

        if (pendingReceipts.isEmpty()) {
            onRestoreComplete.accept("restoreTransaction receipts list is empty");
            return;
        }

        // The per-receipt work runs on a background thread. It loops over a copy, because entries
        // are removed from `pendingReceipts` during the loop and by validation callbacks.
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean hasValidRecords = false;
                List<ReceiptRecord> restoreRecords = new ArrayList<>(pendingReceipts.values());
                for (ReceiptRecord record : restoreRecords) {
                    final String sku = record.sku;
                    final BillingProduct billingProduct = (BillingProduct) getProductInfo(sku);
                    // A receipt whose SKU is not cached is removed from the restore. It is
                    // reported as a failed purchase with a placeholder product that carries the
                    // receipt id and raw JSON.
                    if (billingProduct == null) {
                        final String errText = "Couldn't find product in cache: " + sku + " for receipt: " + record.receipt.getReceiptId();
                        MRGSLog.d(TAG + " restoreTransaction error: " + errText);
                        pendingReceipts.remove(record.receiptId);
                        final MRGSError error = MRGSBillingError.MRGSBillingError(3, errText);
                        BillingProduct product = new BillingProduct(sku);
                        product.transactionId = record.receiptId;
                        product.rawPurchaseInfo = record.receipt.toJSON().toString();
                        reportPurchaseError(error, product);
                        continue;
                    }
                    // The owner is the user stored when the purchase succeeded on this device, or
                    // the current user when none was stored. When both are empty the receipt fails
                    // with code 2.
                    String userId = getStoredUserId(record.receipt);
                    if (MRGSStringUtils.isEmpty(userId)) {
                        userId = MRGSUsers.getInstance().getCurrentUserId();
                    }
                    if (MRGSStringUtils.isEmpty(userId)) {
                        final String errText = "Couldn't restore purchase, cause: userId cannot be null or empty.";
                        MRGSLog.d(TAG + errText);
                        pendingReceipts.remove(record.receiptId);
                        final MRGSError error = MRGSBillingError.MRGSBillingError(2, errText);
                        billingProduct.transactionId = record.receiptId;
                        billingProduct.rawPurchaseInfo = record.receipt.toJSON().toString();
                        reportPurchaseError(error, billingProduct);
                        continue;
                    }

                    String developerPayload = payloadStorage.getPayload(sku).orElse("");
                    // Marked valid before validation starts, so the restore now waits for
                    // `requestSuccess` or `requestFail`. If the receipt is already awaiting
                    // validation, `verifyPurchaseOnServer` returns early and the receipt stays
                    // pending until that earlier validation answers.
                    hasValidRecords = true;

                    verifyPurchaseOnServer(billingProduct, record, userId, developerPayload);
                }

                // When every receipt failed the checks above, the restore is ended here, because
                // no validation callback will arrive.
                if (!hasValidRecords) {
                    onRestoreComplete.accept(null);
                }
            }
        });
    }

    /**
     * Override this callback to receive information about the user
     *
     * @param response user info
     */
    @Override
    public void onUserDataResponse(final UserDataResponse response)
    {
        // User data is not requested or used. The callback only logs a warning.
        Log.w(LOG_TAG, "PurchasingListener.onUserDataResponse not implemented");
    }

    private void handleLicenseResponse(LicenseResponse response)
    {
        // The license response is only logged. Sandbox mode comes from the SDK mode name, which is
        // compared with SANDBOX.
        MRGSLog.d("AmazonBilling#verifyLicense - " + response.toString());
        final String sdkMode = LicensingService.getAppstoreSDKMode();
        sandboxMode = AppstoreSDKModes.SANDBOX.name().equals(sdkMode);
    }

    private void loadProducts2(@NonNull final Set<String> productIds)
    {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        if (products.isEmpty() || System.currentTimeMillis() > lastProductsLoadTime + PRODUCTS_CACHE_TIMEOUT_MS) {
            PurchasingService.getProductData(productIds);
            return;
        }

        // Any single missing SKU causes a fresh request for the whole requested set.
        for (Object productId : productIds) {
            if (!products.containsKey(productId)) {
                PurchasingService.getProductData(productIds);
                return;
            }
        }

        notifyProductsLoaded(BankProductsResponse.newInstance(new ArrayList<>(products.values()), Collections.<String>emptyList()));
    }

    private void cacheProduct(@NonNull final MRGSBillingProduct item)
    {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private void notifyProductsLoaded(@NonNull final MRGSBillingEntities.MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            if (autoRestore) {
                restoreTransaction();
            }
        });
    }

    private void startPurchase(final @NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        final MRGSBillingProduct product = getProductInfo(request.getProductId());
        if (product == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(
                    3, "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()));
            return;
        }
        if (currentActivity == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportPurchaseError(MRGSBillingError.unknownUser(), product);
            return;
        }

        final String payload = request.getDeveloperPayload().orElse(null);
        if (payload != null && payload.getBytes().length > 255) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // The payload is stored under the product id before the purchase starts, replacing any
        // earlier payload for that SKU. Success, failure and restore all read it back from here.
        payloadStorage.putPayload(request.getProductId(), payload);
        BillingMetrics.logPurchasingEvent();
        // The returned request id is the only link between this call and a later failed response.
        final RequestId requestId = PurchasingService.purchase(product.getSku());
        pendingPurchases.put(requestId, product);
    }

    private static void storeReceiptUser(final @NonNull Receipt receipt)
    {
        final SharedPreferences prefs = MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES_NAME);
        final SharedPreferences.Editor editor = prefs.edit();
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    private static void removeStoredReceipt(final String receiptId)
    {
        final SharedPreferences prefs = MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES_NAME);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(receiptId);
        editor.apply();
    }

    private static String getStoredUserId(final Receipt receipt)
    {
        final SharedPreferences prefs = appContext().getSharedPreferences(RECEIPT_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(receipt.getReceiptId(), "");
    }

    private void handlePurchaseSuccess(final @NonNull PurchaseResponse response)
    {
        MRGSLog.function();
        storeReceiptUser(response.getReceipt());
        final String sku = response.getReceipt().getSku();
        final BillingProduct product = (BillingProduct) getProductInfo(sku);
        if (product == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3,
                    "[Billing] MRGSPurchaseItem not found by sku: " + sku), null);
            return;
        }

        final String payload = payloadStorage.getPayload(sku).orElse("");
        final BankTransaction bankTransaction = BankTransaction.fromPurchase(response);
        product.transactionId = bankTransaction.getTransactionId();
        product.rawPurchaseInfo = bankTransaction.getRawPurchaseResult();

        final String transactionId = bankTransaction.getTransactionId();
        final String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        final PurchaseRecord storedTransaction = transactionStorage.findValidTransaction(transactionId, currentUserId);
        // A stored transaction for this receipt and user is reported as success at once, using the
        // stored data, with no server call and no fulfillment notice.
        if (storedTransaction != null) {
            BillingUtils.mergeTransactionData(bankTransaction, new ValidationResultV2(storedTransaction));
            notifySuccessfulPurchase(Optional.of(
                    new BankPurchaseResult(sku, product, bankTransaction, payload)));
            return;
        }
        // Otherwise the receipt is validated for the current user, which may be "" when nobody is
        // logged in.
        verifyPurchaseOnServer(product, new ReceiptRecord(response.getReceipt(), response.getUserData()), currentUserId, payload);
    }

    private void handlePurchaseFailure(final @NonNull PurchaseResponse response)
    {
        // Null when the request id was never recorded. The error is then reported with no product.
        final MRGSBillingProduct product = pendingPurchases.get(response.getRequestId());

        final MRGSError error;
        switch (response.getRequestStatus()) {
            case ALREADY_PURCHASED:
                error = MRGSBillingError.MRGSBillingError(1, "[Billing] Already purchased");
                break;
            case INVALID_SKU:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Invalid sku");
                break;
            case NOT_SUPPORTED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Not supported");
                break;
            case FAILED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Failed");
                break;
            default:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Unknown error");
                break;
        }

        reportPurchaseError(error, product);
    }

    private void reportPurchaseError(final MRGSError error, @Nullable final MRGSBillingProduct product)
    {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);

        final String productId = product != null ? product.getSku() : "";
        final MRGSBillingEntities.MRGSBankTransaction transaction = SamsungBillingParamsFactory.toTransaction(product);
        final Optional<String> devPayload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        notifyFailedPurchase(new BankPurchaseResult(productId, product, transaction, error, devPayload.orElse("")));
    }

    private void notifySuccessfulPurchase(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result)
    {
        if (!result.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            checkRestoreComplete();
        });
    }

    private void notifyFailedPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            checkRestoreComplete();
        });
    }

    private void notifyRestoreCompleted()
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void verifyPurchaseOnServer(final @NonNull BillingProduct product,
                                        final @NonNull ReceiptRecord receiptRecord,
                                        final @NonNull String userId,
                                        final @Nullable String developerPayload)
    {
        //pending purchases
        if (pendingFulfillments.containsKey(receiptRecord.receiptId)) {
            return;
        }

        pendingFulfillments.put(receiptRecord.receiptId, receiptRecord);

        MRGSPayLog.log(LOG_TAG, "verify purchase on server");
        final MRGSMap itemInfo = new MRGSMap();
        // Product fields are copied from the cached BillingProduct at the time of submission.
        itemInfo.put("localizedDescription", product.description);
        itemInfo.put("localizedTitle", product.title);
        itemInfo.put("price", product.price);
        itemInfo.put("productIdentifier", product.sku);
        itemInfo.put("type", product.type);

        final MRGSMap params2Send = new MRGSMap();

        final MRGSMap GET_part = new MRGSMap();
        GET_part.put("action", "BankCheckReceipt");
        GET_part.put("sq", product.sku);
        params2Send.put("GET", GET_part);

        final MRGSMap POST_part = new MRGSMap();
        POST_part.put("transactionIdentifier", product.sku);
        POST_part.put("transactionId", receiptRecord.receiptId);
        // Amazon's user id from the same store response, sent next to the MRGS user id.
        POST_part.put("transactionUser", receiptRecord.userData.getUserId());
        POST_part.put("product", itemInfo);
        POST_part.put("platform", "Android");
        POST_part.put("billing", getBillingName());
        POST_part.put("userId", userId);
        POST_part.put("sandbox", sandboxMode);
        POST_part.put("developerPayload", developerPayload);

        params2Send.put("POST", POST_part);

        final MRGSMap SENDING_INFO = new MRGSMap();
        // Flags telling the transfer layer to send this request at once and over a secure channel.
        SENDING_INFO.put("SEND_NOW", true);
        SENDING_INFO.put("SECURE", true);
        params2Send.put("SENDING_PARAMS", SENDING_INFO);

        MRGSLog.vp("billing params2Send = " + params2Send);

        // In sandbox mode a success result is built locally and `requestSuccess` runs on the
        // current thread. Fulfillment is then reported to Amazon without any server check.
        if (sandboxMode) {
            Map<String, Object> jsonInfo = new HashMap<>();
            jsonInfo.put("response", "[SANDBOX_MODE] Everything is OK");
            jsonInfo.put("sq", product.sku);
            jsonInfo.put("transactionId", receiptRecord.receiptId);
            jsonInfo.put("isTestPurchase", 1);
            final ValidationResultV2 validationResult = new ValidationResultV2(new JSONObject(jsonInfo), false);
            requestSuccess(validationResult, params2Send);
        } else {
            MRGSTransferManager.addToSendingBuffer(params2Send);
        }
    }

    @NonNull
    private BillingProduct convertProduct(final @NonNull Product server)
    {
        BillingProduct item = new BillingProduct();
        item.sku = server.getSku();
        item.price = server.getPrice();
        item.title = server.getTitle();
        item.type = productTypeName(server.getProductType());
        item.description = server.getDescription();
        return item;
    }

    @NonNull
    private String productTypeName(final @NonNull ProductType type)
    {
        // CONSUMABLE becomes "cons", ENTITLED "noncons" and SUBSCRIPTION "subs". Any other value
        // becomes "Unknown", which `requestSuccess` treats as storable, like every type except
        // "cons".
        switch (type) {
            case CONSUMABLE:
                return "cons";
            case ENTITLED:
                return "noncons";
            case SUBSCRIPTION:
                return "subs";
        }
        return "Unknown";
    }

    /**
     * Keeps a receipt together with the user data from the same store response. The SKU and
     * receipt id are read from the receipt once and used as map keys and lookup values.
     */
    private static final class ReceiptRecord
    {
        final String sku;
        final String receiptId;
        final Receipt receipt;
        final UserData userData;

        ReceiptRecord(final @NonNull Receipt receipt, final @NonNull UserData userData)
        {
            this.receipt = receipt;
            this.userData = userData;
            sku = receipt.getSku();
            receiptId = receipt.getReceiptId();
        }
    }
}
