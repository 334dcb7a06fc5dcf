/*
 * Keeps the product, purchase and validation result across the asynchronous consumePurchase call.
 * When the library answers, FacebookCloudBilling.handleConsumeResponse receives the same context
 * it started with, together with the response. The class holds nothing beyond these final
 * references and passes the response on without checking it.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.JsonBillingProduct;
import games.my.mrgs.billing.internal.Purchase2;

public final class ConsumeCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final JsonBillingProduct product;
    public final Purchase2 purchase;
    public final ValidationResultV2 validation;

    public ConsumeCallback(FacebookCloudBilling billing, JsonBillingProduct product, Purchase2 purchase, ValidationResultV2 validationResult) {
        this.billing = billing;
        this.product = product;
        this.purchase = purchase;
        this.validation = validationResult;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        billing.handleConsumeResponse(product, purchase, validation, response);
    }
}
