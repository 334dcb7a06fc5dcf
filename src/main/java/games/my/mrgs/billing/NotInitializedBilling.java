/*
 * Stands in for billing before a real implementation exists. Each method logs its own call and a
 * not-initialized message, then either returns an empty answer or, where a result is awaited,
 * sends a failure to the stored delegate. The delegate is the only state; it is held in an
 * Optional set through setDelegate, and with no delegate the failures go nowhere. Purchases, promo
 * codes and product requests fail through the delegate, availability checks answer false, and the
 * remaining calls only log.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class NotInitializedBilling extends MRGSBilling {

    /**
     * Serves both as the log text and as the error message sent to the delegate.
     */
    private final String notInitializedMessage = "billing wasn't initialized";
    /**
     * Stays empty until setDelegate is called; the two report methods return early while it is
     * empty.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    NotInitializedBilling() {}

    @NonNull
    public static NotInitializedBilling create() {
        return new NotInitializedBilling();
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        MRGSLog.function();
        logNotInitialized();
    }

    @Override
    public void buyItem(String skuId) {
        MRGSLog.function();
        logNotInitialized();
        // An empty payload is reported because this overload takes none.
        reportPurchaseFailure(skuId, "");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        logNotInitialized();
        // The request is dereferenced directly, so it must be non-null for a failure to reach the
        // delegate.
        reportPurchaseFailure(request.getProductId(), "");
    }

    @Override
    public void buyItem(String skuId, String payload) {
        MRGSLog.function();
        logNotInitialized();
        reportPurchaseFailure(skuId, payload);
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();
        logNotInitialized();
        return "unknown";
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        logNotInitialized();
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public MRGSBillingProduct getProductInfo(String skuId) {
        MRGSLog.function();
        logNotInitialized();
        return null;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        logNotInitialized();
        return false;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   @Nullable MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        logNotInitialized();
        // The callback is optional; without it, the caller gets nothing beyond the log line.
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.function();
        logNotInitialized();
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.function();
        logNotInitialized();
        // The promo code goes where a product id would, so the delegate sees a failed purchase
        // whose product id is the code.
        reportPurchaseFailure(promoCode, "");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        logNotInitialized();
        reportProductsError();
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        logNotInitialized();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        logNotInitialized();
        // Passing null clears the delegate, because ofNullable yields an empty Optional.
        this.delegate = Optional.ofNullable(delegate);
    }

    private void reportPurchaseFailure(String productId, String payload) {
        if (delegate == null || !delegate.isPresent()) {
            return;
        }

        // The result carries the product id, no purchase object, error code 0 with the shared
        // message, and the payload.
        MRGSError error = MRGSBillingError.MRGSBillingError(0, notInitializedMessage);
        BankPurchaseResult result = new BankPurchaseResult(productId, null, error, payload);
        delegate.get().onReceiveFailedPurchase(result);
    }

    private void reportProductsError() {
        if (delegate == null || !delegate.isPresent()) {
            return;
        }

        // A products failure carries only the error and no product list.
        BankProductsResponse productsResponse =
                BankProductsResponse.newInstance(
                        MRGSBillingError.MRGSBillingError(0, notInitializedMessage));
        delegate.get().onReceiveProductsError(productsResponse);
    }

    private void logNotInitialized() {
        MRGSLog.d(notInitializedMessage);
    }
}
