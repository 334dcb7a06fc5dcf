package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;
import java.util.List;

/**
 * Class provide simple way to interact with the current billing<br>
 * process payments through mrgs Bank and inform listeners about all purchase events.
 *
 * @see MRGSBillingDelegate
 */
public abstract class MRGSBilling {
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_HUAWEI = "huawei";
    public static final String BILLING_SAMSUNG = "samsung";
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_ONE_STORE = "onestore";
    public static final String BILLING_CATAPPULT = "catappult";
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
    public static final String BILLING_UNKNOWN = "unknown";

    /**
     * volatile makes the double-checked locking in getInstance work: another thread never sees a
     * half-built instance.
     */
    private static volatile MRGSBilling instance;

    /**
     * Auto load purchased items during user session
     *
     * @param autoRestore true to enable auto restoring, false otherwise
     */
    public abstract void autoRestoreTransactions(boolean autoRestore);

    /**
     * Request billing response with specified productId. At this time all products should be
     * loaded in billing.
     *
     * @see #requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest)
     */
    public abstract void buyItem(final String productId);

    /**
     * Request billing response with specified productId and developerPayload. At this time all products
     * should be loaded in billing.
     *
     * @see #requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest)
     */
    public abstract void buyItem(final String productId, final String developerPayload);

    /**
     * Purchase a given item, specified by request
     */
    public abstract void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request);

    /**
     * Check promocode validity
     *
     * @param code provided code
     * @param callback will be invoked to provide promoCode validity status
     */
    public final void checkPromoCode(@NonNull final String code,
                               @NonNull final BiConsumer<Boolean, MRGSError> callback) {
        // A null callback throws at once. Every other failure below is reported through the
        // callback instead.
        Preconditions.checkNotNull(callback, "Callback cannot be null");

        // This check runs before any network request, so nothing is sent before MRGService is
        // ready. The caller gets false and an inner error.
        if (!MRGService.getInstance().isInitialized()) {
            callback.accept(false, MRGSBillingError.innerError("MRGService is not initialized."));
            return;
        }

        // An empty code is rejected locally without a round trip and reported as invalid with an
        // inner error.
        if (MRGSStringUtils.isEmpty(code)) {
            callback.accept(false, MRGSBillingError.innerError("PromoCode cannot be null or empty"));
            return;
        }

        // The request is asynchronous, so the callback may run on another thread after this method
        // returns.
        TransferManager.requestAsync(BillingUtils.createPromoCodeRequest(code), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("MRGSBilling#checkPromoCode onFailure", e);
                callback.accept(false, MRGSBillingError.innerError(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                // A non-successful HTTP response is turned into an error by
                // BillingUtils.invalidPromoCode. The validity flag is then false.
                if (response.isSuccessful()) {
                    final boolean promoCodeValid;
                    // A body that cannot be parsed is reported as false with the exception
                    // message, not thrown to the transfer layer.
                    try {
                        promoCodeValid = BillingUtils.isPromoCodeValid(response.body());
                        callback.accept(promoCodeValid, null);
                    } catch (Exception e) {
                        MRGSLog.error("MRGSBilling#checkPromoCode failed onResponse", e);
                        callback.accept(false, MRGSBillingError.innerError(e.getMessage()));
                    }
                } else {
                    callback.accept(false, BillingUtils.invalidPromoCode(response));
                }
            }
        });
    }


    /**
     * Request ISO 3166 country code from current billing
     *
     * @param consumer callback
     */
    public void getCountryCode(@NonNull Consumer<String> consumer) {
        // By default there is no country code and null is delivered. Billings that can supply one
        // override this.
        consumer.accept(null);
    }

    /**
     * Retrieve a product information by SKU. Product data should be requested and loaded in
     * billing before.
     *
     * @param productId product SKU identifier
     * @return information about product with given <code>productId</code> or
     * <code>null</code> if data is not loaded.
     * @see #requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest)
     */
    @Nullable
    public abstract MRGSBillingProduct getProductInfo(final String productId);

    /**
     * Retrieve full list products information which has been loaded in billing.
     *
     * @return list of loaded products
     */
    @NonNull
    public abstract List<MRGSBillingProduct> getLoadedProducts();

    /**
     * Retrieve billing current availability
     *
     * @param context application context
     * @return true if billing is available to interact with, false otherwise.
     */
    public abstract boolean isBillingAvailable(Context context);

    /**
     * Retrieve billing current availability
     *
     * @param context  application context
     * @param callback result callback
     */
    public abstract void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback);

    /**
     * Notify subscribers about a manage subscription event from billing
     */
    public abstract void openSubscriptionManager(@NonNull Activity activity);

    /**
     * Obtain billing name
     *
     * @return the name of current billing
     */
    public abstract String getBillingName();

    /**
     * Notify MRGSBanking service about successful purchase consume.
     * Such purchase will be notified again next sessions until it has been consumed.
     *
     * @param transactionId    current transaction identifier
     * @param transactionIdentifier current transaction signature
     */
    public final void notifyMRGSAboutConsume(@NonNull String transactionId, @NonNull String transactionIdentifier) {
        // Both identifiers must be non-empty. If either is empty, the call only logs an error and
        // nothing is queued.
        MRGSLog.function(true);

        if (MRGSStringUtils.isEmpty(transactionId)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(transactionIdentifier)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
            return;
        }

        // The request map has three parts: GET carries the action name, POST carries the
        // transaction fields, and SENDING_PARAMS carries the delivery flags for the transfer
        // manager.
        MRGSMap query = new MRGSMap();
        query.put("GET", new MRGSMap("action", "BankFinishReceipt"));
        MRGSMap promo = new MRGSMap();
        promo.put("transactionIdentifier", transactionId);
        promo.put("transactionId", transactionIdentifier);
        promo.put("platform", "Android");
        query.put("POST", promo);
        MRGSMap sendingParams = new MRGSMap();
        // SEND_NOW and SECURE are read by the transfer manager when it sends the buffered request.
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        query.put("SENDING_PARAMS", sendingParams);

        // The request is only queued. Nothing is returned to the caller and no callback reports
        // the result.
        MRGSTransferManager.addToSendingBuffer(query);
    }

    /**
     * Asynchronously request detailed in-app products info from billing.
     * Response will be delivered to {@link MRGSBillingDelegate#onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse)}
     * or {@link MRGSBillingDelegate#onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse)}
     * depending on result.
     *
     * @param request products request
     */
    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    /**
     * Restore all purchased items from bank History. Initialization of Bank is required!
     * Feedback will be provided per each restored transaction. Uses with active payment services
     * (i.e. Pulbic Payment service, Virtual Currency Validation Service or Subscription Control System)
     * should activate "auto restore feature" instead or just skip transactions restoring.
     *
     * @see #autoRestoreTransactions(boolean)
     */
    public abstract void restoreTransaction();

    /**
     * Set a billing data delegate which will handle all billing messages.
     */
    public abstract void setDelegate(@Nullable MRGSBillingDelegate delegate);

    /**
     * @param code promocode
     */
    public abstract void redeemPromoCode(final String code);

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    @NonNull
    public static MRGSBilling getInstance() {
        // The volatile field is read into a local once, so the fast path costs a single volatile
        // read.
        MRGSBilling instance = MRGSBilling.instance;
        if (instance == null) {
            synchronized (MRGSBilling.class) {
                instance = MRGSBilling.instance;
                if (instance == null) {
                    // The singleton is always a BillingWrapper. MRGSBillingModule casts
                    // getInstance() to BillingWrapper, so this type must not change.
                    instance = new BillingWrapper();
                    MRGSBilling.instance = instance;
                }
            }
        }
        return instance;
    }
}
