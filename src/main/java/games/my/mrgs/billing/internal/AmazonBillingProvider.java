/*
 * Connects the Amazon in-app purchasing SDK to the shared store billing base class. The
 * constructor registers this object as the SDK listener, and each SDK callback for product data,
 * purchases and purchase updates is turned into the matching onProductsLoaded, onPurchase* or
 * onRestoreTransactions call on the base. A purchase moves through startPurchase, which saves the
 * developer payload by SKU and records the context under the SDK RequestId. Then
 * onPurchaseResponse takes that context back and, on success, queues a receipt through
 * sendReceipt. Fulfillment is reported to the store only in onPurchaseValidated. The sandbox flag
 * is filled in later by the licensing callback, and it both tags receipts and stops them from
 * being queued.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
import com.amazon.device.iap.model.ProductDataResponse;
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
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AmazonBillingProvider
        extends AbstractStoreBilling<AmazonBillingProduct, AmazonTransaction>
        implements PurchasingListener {

    /**
     * Opened with a view intent by openSubscriptionManager.
     */
    private static final String SUBSCRIPTIONS_URL = "https://www.amazon.com/yourmembershipsandsubscriptions";

    /**
     * Keyed by the RequestId that PurchasingService.purchase returns. onPurchaseResponse removes
     * each entry, so a response whose id is not here is logged and dropped.
     */
    private final Map<RequestId, PurchaseContext<AmazonBillingProduct>> pendingPurchases = new ConcurrentHashMap<>();

    /**
     * Stays false until the licensing callback started in the constructor runs updateSandboxMode,
     * so a receipt built before then counts as non-sandbox.
     */
    private boolean sandbox = false;

    /**
     * Holds the developer payload for each SKU. It is written in startPurchase and read in
     * sendReceipt and onPurchaseUpdatesResponse.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * The listener is registered before any request so that every response reaches this object.
     * Enabling pending purchases lets the SDK report the PENDING status that onPurchaseResponse
     * handles. License verification runs asynchronously and sets the sandbox flag when it answers.
     */
    public AmazonBillingProvider(@NonNull Context context) {
        super("amazon");
        Preconditions.checkNotNull(context, "Context cannot be null.");
        PurchasingService.registerListener(context, this);
        PurchasingService.enablePendingPurchases();
        LicensingService.verifyLicense(context, this::updateSandboxMode);
    }

    /**
     * Builds a BankCheckReceipt request with GET, POST and SENDING_PARAMS sections and hands it to
     * MRGSTransferManager. The POST section carries the SKU as transactionIdentifier and the
     * transaction receipt as transactionId.
     */
    private void sendReceipt(@NonNull AmazonBillingProduct product, @NonNull AmazonTransaction transaction) {
        MRGSMap skuBody = new MRGSMap();
        skuBody.put("localizedDescription", product.getDescription());
        skuBody.put("localizedTitle", product.getTitle());
        skuBody.put("price", product.getPrice());
        skuBody.put("productIdentifier", product.getSku());

        MRGSMap params = new MRGSMap();
        {
            MRGSMap query = new MRGSMap();
            query.put("action", "BankCheckReceipt");
            query.put("sq", product.getSku());
            params.put("GET", query);
        }
        {
            MRGSMap post = new MRGSMap();
            post.put("transactionIdentifier", product.getSku());
            post.put("transactionId", transaction.getReceipt());
            post.put("transactionUser", transaction.getUserId2());
            post.put("product", skuBody);
            post.put("platform", "Android");
            post.put("billing", "amazon");
            // For type "cons", the user id saved with the payload at purchase time wins, then the
            // current user, then "". Other types use only the current user or "".
            if (product.getType().equals("cons")) {
                String userId = payloadStorage.retrieveUserFromPayload(product.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                post.put("userId", userId);
            } else {
                post.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            post.put("sandbox", sandbox);
            // developerPayload is added only when the purchase token is non-empty.
            if (MRGSStringUtils.isNotEmpty(transaction.getPurchaseToken2())) {
                post.put("developerPayload", transaction.getPurchaseToken2());
            }
            params.put("POST", post);
        }
        {
            MRGSMap urlParams = new MRGSMap();
            urlParams.put("SEND_NOW", true);
            urlParams.put("SECURE", true);
            params.put("SENDING_PARAMS", urlParams);
        }

        // Sandbox receipts are not sent to the server.
        if (!sandbox) {
            MRGSTransferManager.addToSendingBuffer(params);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Availability means only that the SDK class can be loaded. It does not mean the store
            // app is present.
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // The ordinal of the failed request status becomes the error code.
            final MRGSError error = MRGSBillingError.amazon(response.getRequestStatus().ordinal(),
                    "Couldn't query products, cause: " + response);
            onProductsLoadFailed(error);
            return;
        }

        final Map<String, com.amazon.device.iap.model.Product> productData = response.getProductData();
        final List<AmazonBillingProduct> out = new ArrayList<>(productData.size());

        for (com.amazon.device.iap.model.Product product : productData.values()) {
            out.add(new AmazonBillingProduct(product));
        }
        List<String> invalidSkus = new LinkedList<>();

        // Unavailable SKUs are reported as invalid, and a null list counts as none.
        if (response.getUnavailableSkus() != null) {
            invalidSkus.addAll(response.getUnavailableSkus());
        }
        onProductsLoaded(out, invalidSkus);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Removing the context here means a repeated response with the same id finds nothing.
        final PurchaseContext<AmazonBillingProduct> context = pendingPurchases.remove(response.getRequestId());

        if (context == null) {
            MRGSLog.d("MRGSBilling Couldn't complete purchase, cause original request was lost.");
            return;
        }
        final AmazonBillingProduct product = context.getProduct();
        final Receipt receipt = response.getReceipt();
        final UserData userData = response.getUserData();
        final String developerPayload = context.getDeveloperPayload();

        // A pending purchase is reported without sending any receipt.
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.PENDING) {
            AmazonTransaction transaction = new AmazonTransaction(receipt, userData, developerPayload);
            BillingMetrics.logPendingEvent();
            onPurchasePending(product, transaction);
            return;
        }

        if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
            // Any other status that is not SUCCESSFUL fails the purchase with no transaction and
            // no validation result.
            MRGSError error = MRGSBillingError.amazon(AmazonBillingUtils.requestStatusOrdinal(response), AmazonBillingUtils.describeRequestStatus(response));
            BillingMetrics.logFailedEvent();
            onPurchaseFailed(error, product, null, null);
            return;
        }
        BillingMetrics.logPurchasedEvent();
        // Success is not reported here. onPurchaseSuccess is called later from
        // onPurchaseValidated.
        sendReceipt(product, new AmazonTransaction(receipt, userData, developerPayload));

    }

    /**
     * User data responses are ignored.
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

        List<AmazonTransaction> transactions = new ArrayList<>();

        // A null or failed response still calls onRestoreTransactions with an empty list, so the
        // restore caller always gets a callback.
        if (response == null
                || response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            MRGSLog.d("MRGSBilling restore transaction failed, cause: " + response);
            onRestoreTransactions(transactions);
            return;
        }

        final List<Receipt> receipts = response.getReceipts();
        if (receipts == null || receipts.isEmpty()) {
            onRestoreTransactions(transactions);
            return;
        }

        // The payload is looked up by each receipt's SKU, with "" when none is stored. Every
        // transaction shares the user data from the response.
        for (Receipt receipt : response.getReceipts()) {
            String sku = receipt.getSku();
            UserData userData = response.getUserData();
            String developerPayload = payloadStorage.getPayload(sku).orElse("");
            transactions.add(new AmazonTransaction(receipt, userData, developerPayload));
        }

        onRestoreTransactions(transactions);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(SUBSCRIPTIONS_URL));
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
    }

    /**
     * Logs the call, does nothing for a null intent, and otherwise starts the activity.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    /**
     * The license response argument is not read. Sandbox is true only when the SDK mode string
     * equals the name of AppstoreSDKModes.SANDBOX.
     */
    private void updateSandboxMode(LicenseResponse licenseResponse) {
        String mode = LicensingService.getAppstoreSDKMode();
        sandbox = AppstoreSDKModes.SANDBOX.name().equals(mode);
    }

    @Override
    public void loadProducts3(@NonNull Set<? extends MRGSPair<String, String>> productsDescription) {
        final Set<String> skus = new HashSet<>();
        for (MRGSPair<String, String> pair : productsDescription) {
            skus.add(pair.first);
        }
        PurchasingService.getProductData(skus);
    }

    @Override
    public void startPurchase(@NonNull Activity activity, @NonNull PurchaseContext<AmazonBillingProduct> purchaseContext) {
        String sku = purchaseContext.getProduct().getSku();
        final String developerPayload = purchaseContext.getDeveloperPayload();
        payloadStorage.putPayload(sku, developerPayload);
        BillingMetrics.logPurchasingEvent();
        RequestId purchaseRequestId = PurchasingService.purchase(sku);
        pendingPurchases.put(purchaseRequestId, purchaseContext);
    }

    @Override
    public void startRestore() {
        // Passing true asks the SDK for the full purchase history rather than only the changes
        // since the last call.
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * The store is told the purchase is fulfilled before success is reported. Any exception in
     * either step becomes a failure with code 0 and the exception message, and a consuming-failed
     * metric is logged.
     */
    @MainThread
    @Override
    public void onPurchaseValidated(@NonNull AmazonBillingProduct product, @NonNull AmazonTransaction purchase, @NonNull ValidationResultV2 result) {
        try {
            PurchasingService.notifyFulfillment(purchase.getReceipt(), FulfillmentResult.FULFILLED);
            onPurchaseSuccess(product, purchase, result);
        } catch (Exception ex) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, ex.getMessage());
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(error, product, purchase, result);
        }
    }

    @NonNull
    @Override
    public HttpRequest buildValidationRequest(@NonNull AmazonBillingProduct product, @NonNull AmazonTransaction purchase) throws Exception {
        return null;
    }
}
