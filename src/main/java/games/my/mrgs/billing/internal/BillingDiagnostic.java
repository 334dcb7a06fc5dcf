/*
 * Tracks whether the billing API's load, buy and restore calls have run and turns that into
 * diagnostic text. loadProducts, buyProduct and restoreTransactions each only set their own flag,
 * which nothing here resets to false. getIntegrationResult prints all three flags, and
 * getRecommendations adds one hint line for each flag still unset. Settings text comes from the
 * optional Samsung billing params given to setParams.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.billing.MRGSSamsungBillingParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BillingDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSBilling";

    @Nullable
    private MRGSSamsungBillingParams params;

    private boolean isLoadProductsCalled;
    private boolean isBuyProductCalled;
    private boolean isRestoreTransactionsCalled;

    public void buyProduct() {
        isBuyProductCalled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // isEnabled is printed as a constant true; the three flags follow, one per tab-indented
        // line inside braces.
        return TAG + "{" + '\n' +
                '\t' + "isEnabled: " + true + '\n' +
                '\t' + "isLoadProductsCalled: " + isLoadProductsCalled + '\n' +
                '\t' + "isBuyProductCalled: " + isBuyProductCalled + '\n' +
                '\t' + "isRestoreTransactionsCalled: " + isRestoreTransactionsCalled + '\n' +
        '}';
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        // An empty string, not null, stands for absent params, matching hasSettings returning
        // false.
        return params != null ? params.toString() : "";
    }

    @Override
    public boolean hasSettings() {
        return params != null;
    }

    public void loadProducts() {
        isLoadProductsCalled = true;
    }

    public void restoreTransactions() {
        isRestoreTransactionsCalled = true;
    }

    public void setParams(@Nullable MRGSSamsungBillingParams params) {
        this.params = params;
    }

    @NonNull
    @Override
    public String getRecommendations() {
        // Starts empty, so when all three flags are set the result is an empty string; with none
        // set it holds three lines, each ending in a newline.
        String recommendations = "";
        if (!isLoadProductsCalled) {
            recommendations += "If You are using MRGS Billing API, please call requestProductsInfo() method to load information about bank products." + '\n';
        }
        if (!isBuyProductCalled) {
            recommendations += "If You are using MRGS Billing API, please call buyItem (or purchaseProduct() in Unity) method to make a purchase." + '\n';
        }
        if (!isRestoreTransactionsCalled) {
            recommendations += "If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start." +'\n';
        }
        return recommendations;
    }

    private BillingDiagnostic() {}

}
