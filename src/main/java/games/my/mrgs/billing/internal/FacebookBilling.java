/*
 * Runs purchases, product loading and restores through the Facebook cloud gaming in-app purchase
 * library, and each of them first waits for the library to report readiness. Readiness requests
 * are shared: callbacks queue in pendingCallbacks, a call made while no request is outstanding
 * asks the library, and the response is passed to every queued callback. A purchase response
 * becomes a Purchase2, which is wrapped in a PurchaseTransaction and queued as a receipt check
 * rather than reported as a success at once. Success is reported from onPurchaseValidated, which
 * first consumes any transaction that is not valid. Product details come from SkuDetailsCollector
 * and restored purchases from FacebookPurchaseCollector.
 */
package games.my.mrgs.billing.internal;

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
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookBilling extends AbstractStoreBilling<JsonBillingProduct2, PurchaseTransaction> {

    /**
     * Graph error code that onPurchaseResult routes to onPurchaseCanceled with the canceled
     * metric, instead of treating it as a failure.
     */
    private static final int CANCELED_ERROR_CODE = 2581004;

    /**
     * Callbacks waiting for the next readiness response. Access is guarded by synchronizing on
     * this list itself, and the list is emptied each time a response arrives.
     */
    private final List<BiConsumer<Boolean, MRGSError>> pendingCallbacks = new ArrayList<>();

    private final Context context;

    /**
     * True while an InAppPurchaseLibrary.onReady request is outstanding, so further callers only
     * queue. onLibraryReady resets it under the list lock, so the next caller starts a fresh
     * request.
     */
    private volatile boolean readyRequested = false;

    public FacebookBilling(@NonNull Context context) {
        super("facebook-cloud");
        this.context = context;
        Preconditions.checkNotNull(context, "Context cannot be null.");
    }

    /**
     * Maps the purchase callback to one outcome. A null response or missing JSON fails with code
     * 0, the cancel code cancels, any other Graph error fails with its Facebook code, and a JSON
     * body is recorded. No transaction exists yet, so failures pass a null transaction and
     * validation result. If productID is empty, Purchase2.fromJson throws
     * IllegalArgumentException, and nothing here catches it.
     */
    public void onPurchaseResult(
            @NonNull PurchaseContext<JsonBillingProduct2> purchaseContext, @Nullable GraphResponse response
    ) {
        MRGSLog.d("MRGSBilling InAppPurchaseLibrary.purchase: " + response);
        JsonBillingProduct2 product = purchaseContext.getProduct();
        if (response == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(0, "Purchase response is null"), product, null, null);
            return;
        }

        FacebookRequestError error = response.getError();
        if (error != null) {
            int code = error.getErrorCode();
            if (code == CANCELED_ERROR_CODE) {
                BillingMetrics.logCanceledEvent();
                onPurchaseCanceled(product, null);
            } else {
                MRGSError billingError = MRGSBillingError.facebook(code, error.getErrorMessage());
                BillingMetrics.logFailedEvent();
                onPurchaseFailed(billingError, product, null, null);
            }
            return;
        }

        JSONObject json = response.getJSONObject();
        if (json == null) {
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(0, "Purchase data is null"), product, null, null);
            return;
        }

        // Success is not reported here; recordPurchase only queues the receipt for checking.
        BillingMetrics.logPurchasedEvent();
        recordPurchase(product, Purchase2.fromJson(json));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Reports only whether the library class can be loaded. Unlike the callback overload, it
        // does not ask the library whether it is ready.
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        // With no callback there is nobody to answer, so no readiness request is started either.
        if (callback == null) {
            return;
        }
        // Any readiness error is dropped, and the callback sees only the ready flag.
        whenBillingReady(context, (ready, error) -> callback.onAvailable(ready));
    }

    /**
     * The callback is queued before the flag check, so a response that arrives in between still
     * finds it in the list. Readiness is not cached: once a response has arrived, the next
     * operation asks the library again.
     */
    private void whenBillingReady(@NonNull Context context, @NonNull BiConsumer<Boolean, MRGSError> callback) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);
        }
        if (!readyRequested) {
            readyRequested = true;
            InAppPurchaseLibrary.onReady(context, this::onLibraryReady);
        }
    }

    /**
     * The list is copied and cleared under the lock, and the callbacks run outside it. A callback
     * that calls whenBillingReady again therefore queues for a new request instead of joining this
     * snapshot.
     */
    private void onLibraryReady(GraphResponse response) {
        MRGSLog.d("MRGSBilling InAppPurchaseLibrary.onReady: " + response);
        List<BiConsumer<Boolean, MRGSError>> callbacks;
        boolean ready = false;
        synchronized (pendingCallbacks) {
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            readyRequested = false;
        }

        FacebookRequestError requestError = response.getError();
        MRGSError error = null;
        if (requestError != null) {
            error = MRGSBillingError.facebook(
                    requestError.getErrorCode(), "ErrorMessage: + " + requestError.getErrorMessage() +
                            ", original response: " + response
            );
        }
        JSONObject json = response.getJSONObject();
        // Ready only when the response carries an empty JSON object: {} gives true, while {"a":1}
        // or no object gives false. The flag and the error are computed independently, so a
        // not-ready result can come with a null error.
        if (json != null && json.length() == 0) {
            ready = true;
        }
        for (BiConsumer<Boolean, MRGSError> callback : callbacks) {
            callback.accept(ready, error);
        }
    }

    @Override
    public void loadProducts3(@NonNull Set<? extends MRGSPair<String, String>> products) {
        // When not ready, the error passed on can be null, because onLibraryReady builds one only
        // from a Graph error.
        whenBillingReady(context, ((result, error) -> {
            if (!result) {
                onProductsLoadFailed(error);
                return;
            }
            // SkuListCallback compares the loaded products against the requested pairs to report
            // which SKUs were not found.
            SkuDetailsCollector collector = new SkuDetailsCollector(context, products);
            collector.collect(new SkuListCallback(this, products));
        }));
    }

    /**
     * Builds a receipt check from the product and transaction, then queues it with
     * MRGSTransferManager rather than sending it inline. The price is set only when it is
     * non-empty. A non-numeric price makes Double.parseDouble throw NumberFormatException before
     * anything is queued.
     */
    private void sendReceipt(@NonNull JsonBillingProduct2 mrgsProduct, @NonNull PurchaseTransaction transaction) {
        MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);

        String price = transaction.getPrice2();
        if (MRGSStringUtils.isNotEmpty(price)) {
            request.setPrice(Double.parseDouble(price), transaction.getCurrency2());
        }

        request.setProductDescription(mrgsProduct.getDescription()).setProductTitle(mrgsProduct.getTitle())
                .setProductSku(mrgsProduct.getSku()).setTransactionReceipt(transaction.getReceipt())
                .setTransactionId(transaction.getReceipt()).setDeveloperPayload(transaction.getPurchaseToken2())
                .setBilling(getBillingName());

        // Without a current user, the request carries an empty user id.
        request.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        request.setProductType(mrgsProduct.getType());
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void startRestore() {
        // A failed readiness check still reports a restore, with an empty list, so the caller is
        // answered either way. RestoreCallback does the same when collection fails.
        whenBillingReady(context, ((ready, error) -> {
            ArrayList<PurchaseTransaction> transactions = new ArrayList<>();
            if (!ready) {
                MRGSLog.d("MRGSBilling restoreTransaction failed, cause: " + error);
                onRestoreTransactions(transactions);
                return;
            }
            new FacebookPurchaseCollector(context).collect(new RestoreCallback(this, transactions));
        }));
    }

    @Override
    public void startPurchase(@NonNull Activity activity, @NonNull PurchaseContext<JsonBillingProduct2> context) {
        // The parameter named context is the purchase context; this.context is the stored Android
        // context passed to the library calls.
        this.whenBillingReady(this.context, (result, error) -> {
            JsonBillingProduct2 product = context.getProduct();
            if (!result) {
                onPurchaseFailed(error, product, null, null);
                return;
            }
            String sku = product.getSku();
            String payload = context.getDeveloperPayload();
            // The purchasing metric is logged before the library call, and the response goes
            // through handlePurchaseResponse to onPurchaseResult.
            BillingMetrics.logPurchasingEvent();
            InAppPurchaseLibrary.purchase(this.context, sku, payload, (response) -> handlePurchaseResponse(context, response));
        });
    }

    private void handlePurchaseResponse(PurchaseContext<JsonBillingProduct2> context, GraphResponse response) {
        onPurchaseResult(context, response);
    }

    private void recordPurchase(@NonNull JsonBillingProduct2 product, @NonNull Purchase2 purchase) {
        // No validation happens here: the purchase is only wrapped and queued as a receipt.
        PurchaseTransaction transaction = new PurchaseTransaction(purchase);
        sendReceipt(product, transaction);
    }

    @MainThread
    @Override
    public void onPurchaseValidated(
            @NonNull JsonBillingProduct2 product, @NonNull PurchaseTransaction transaction, @NonNull ValidationResultV2 validationResult
    ) {
        // A transaction whose isValid is true is reported as a success without being consumed. Any
        // other transaction is consumed first, and the consume response decides the outcome.
        if (transaction.isValid()) {
            onPurchaseSuccess(product, transaction, validationResult);
            return;
        }
        // The consume request is issued through invokeInBackground rather than directly on the
        // calling thread.
        MRGSThreadUtil.invokeInBackground(() -> {
            InAppPurchaseLibrary.consumePurchase(
                    context,
                    transaction.getPurchaseToken3(),
                    response -> onConsumeResponse(product, transaction, validationResult, response)
            );
        });
    }

    private void onConsumeResponse(
            JsonBillingProduct2 product,
            PurchaseTransaction transaction,
            ValidationResultV2 validationResult,
            GraphResponse response
    ) {
        // Failures here carry the transaction and validation result, unlike purchase-flow
        // failures, and log the consuming-failed metric. A response without a Graph error counts
        // as a success, whatever its body holds.
        if (response == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0,
                    "InAppPurchaseLibrary.consumePurchase, failed: response is null");
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(error, product, transaction, validationResult);
            return;
        }
        FacebookRequestError error = response.getError();
        if (error != null) {
            MRGSError mrgsError = MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage());
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(mrgsError, product, transaction, validationResult);
        } else {
            onPurchaseSuccess(product, transaction, validationResult);
        }
    }

    @NonNull
    @Override
    public HttpRequest buildValidationRequest(@NonNull JsonBillingProduct2 purchase, @NonNull PurchaseTransaction transaction) throws Exception {
        return null;
    }
}
