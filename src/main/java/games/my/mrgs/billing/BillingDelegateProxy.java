/*
 * Routes every billing call to one swappable MRGSBilling target. The target starts as a
 * NotInitializedBilling stub, so calls made before setBilling log a not-initialized message and
 * report failure rather than hitting a missing object. After setBilling, the same proxy instance
 * forwards to the installed implementation, so callers holding the proxy never need a new
 * reference.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.List;

/** @hide */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingDelegateProxy extends MRGSMyGamesBilling {

    /**
     * Current target of all forwarding; it starts non-null and every method here dereferences it
     * without a check, so it must stay non-null.
     */
    private MRGSBilling billing;

    BillingDelegateProxy() {
        billing = new NotInitializedBilling();
    }

    /**
     * Only swaps the target: a delegate set earlier through setDelegate stays on the old target,
     * and this method does not pass it on to the new one.
     */
    public void setBilling (@NonNull MRGSMyGamesBilling billing) {
        this.billing = billing;
    }

    @Override
    public void autoRestoreTransactions(boolean state) {
        billing.autoRestoreTransactions(state);
    }

    @Override
    public void buyItem(String productId) {
        billing.buyItem(productId);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        billing.buyItem(productId, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        billing.buyItem(purchaseRequest);
    }

    @Override
    public String getBillingName() {
        return billing.getBillingName();
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return billing.getLoadedProducts();
    }

    @Override
    @Nullable
    public MRGSBillingProduct getProductInfo(String productId) {
        return billing.getProductInfo(productId);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return billing.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        billing.isBillingAvailable(context, callback);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        billing.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        billing.redeemPromoCode(promoCode);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        billing.requestProductsInfo(productsRequest);
    }

    @Override
    public void restoreTransaction() {
        billing.restoreTransaction();
    }

    /**
     * Only the target current at call time receives the delegate, so it has to be set again after
     * each setBilling.
     */
    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        billing.setDelegate(delegate);
    }
}
