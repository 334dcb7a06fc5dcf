/*
 * Carries the validated product and its server validation result across the asynchronous
 * getPurchases call. The owned-purchase list from the library goes with them to
 * FacebookCloudBilling.handleUnconsumedPurchases, which looks for the matching purchase.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.JsonBillingProduct;

public final class PurchasesCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final JsonBillingProduct product;
    public final ValidationResultV2 validation;

    public PurchasesCallback(FacebookCloudBilling billing, JsonBillingProduct product, ValidationResultV2 validationResult) {
        this.billing = billing;
        this.product = product;
        this.validation = validationResult;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        billing.handleUnconsumedPurchases(product, validation, response);
    }
}
