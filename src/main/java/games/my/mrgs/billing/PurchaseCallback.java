/*
 * Binds a purchase call to the product being bought. The library's answer reaches
 * FacebookCloudBilling.onPurchaseCompleted with that product, passed on unchecked.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

import games.my.mrgs.billing.internal.JsonBillingProduct;

public final class PurchaseCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;
    public final JsonBillingProduct product;

    public PurchaseCallback(FacebookCloudBilling billing, JsonBillingProduct item) {
        this.billing = billing;
        this.product = item;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        billing.onPurchaseCompleted(product, response);
    }
}
