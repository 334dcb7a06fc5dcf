/*
 * Core-module diagnostic that adds no line to the results and at most one recommendation, a hint
 * to report purchases, which is shown unless billingEnabled or addPurchase has been called at
 * least once.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoreDiagnostic extends DiagnosticInfo {

    private boolean isBillingEnabled;
    private boolean isAddPurchaseCalled;

    /**
     * The constructor is private, so instances come through
     * MRGSIntegrationCheck.getDiagnosticInfo, which creates them by class name.
     */
    private CoreDiagnostic() {
        super();
    }

    @Override
    @NonNull
    public String getIntegrationResult() {
        return "";
    }

    @Override
    @NonNull
    public String getRecommendations() {
        String result = "";
        if (!isBillingEnabled && !isAddPurchaseCalled) {
            result += "If You are not using MRGS Billing API, please provide purchase info with method MRGSMetrics#addPurchase" +
                    "(MRGSPurchaseEvent).\n";
        }
        return result;
    }

    public void billingEnabled() {
        isBillingEnabled = true;
    }

    public void addPurchase() {
        isAddPurchaseCalled = true;
    }
}
