/*
 * Exposes one stable MRGSBilling object and forwards every call to a replaceable base
 * implementation. The base starts as a NotInitializedBilling placeholder and stays that way until
 * setBase installs a real one. Calls that belong to optional interfaces (startup, connection start
 * and validation results) are forwarded only when the current base implements that interface.
 * Otherwise they are silently dropped. Replacing the base does not carry state over, so a delegate
 * set earlier stays on the old base.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BillingWrapper extends MRGSBilling implements BillingConnectionStarter, OnStartListener, OnPurchaseValidationListener {

    /**
     * Never null in normal use. Calls made before setBase reach the placeholder.
     */
    private MRGSBilling base = new NotInitializedBilling();

    @Override
    public void autoRestoreTransactions(boolean auto) {
        base.autoRestoreTransactions(auto);
    }

    @Override
    public void buyItem(String product) {
        base.buyItem(product);
    }

    @Override
    public void buyItem(String sku, String serverData) {
        base.buyItem(sku, serverData);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends MRGSBilling> T getBase() {
        // Unchecked cast chosen by the caller. Asking for the wrong type fails with a
        // ClassCastException where the caller assigns the result, not here.
        return (T) base;
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @Override
    public void getCountryCode(@NonNull Consumer<String> consumer) {
        base.getCountryCode(consumer);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return base.getProductInfo(sku);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    boolean isInitialised() {
        // False while the placeholder is still installed, and true after any setBase call.
        return base != null && !(base instanceof NotInitializedBilling);
    }

    @Override
    public void onStart() {
        // Ignored when the base does not implement OnStartListener, including the placeholder.
        if(base instanceof OnStartListener)
        ((OnStartListener) base).onStart();
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void requestFail(int code, String productId, String serverPacket, MRGSMap dictionary) {
        // Validation results reach only a base that implements OnPurchaseValidationListener.
        // Otherwise they are dropped without notice.
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestFail(code, productId, serverPacket, dictionary);
        }
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        base.requestProductsInfo(request);
    }

    @Override
    public void requestSuccess(@NonNull ValidationResultV2 data, @NonNull MRGSMap transactionData) {
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestSuccess(data, transactionData);
        }
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    public void setBase(@NonNull MRGSBilling base) {
        // Later calls go to the new base. Settings such as the delegate must be applied again
        // after this call.
        this.base = base;
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        base.setDelegate(delegate);
    }

    @Override
    public void startConnection() {
        // No connection starts unless the base implements BillingConnectionStarter. The
        // placeholder does not, so calling this before setBase does nothing.
        if (base instanceof BillingConnectionStarter) {
            ((BillingConnectionStarter) base).startConnection();
        }
    }

    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request){
        base.buyItem(request);
    }
}
