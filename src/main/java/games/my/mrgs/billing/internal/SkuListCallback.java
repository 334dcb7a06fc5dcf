/*
 * Reports a product load to FacebookBilling. It passes failures on unchanged; on success, it
 * passes the loaded products together with the requested SKUs that the catalog did not return.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class SkuListCallback implements Collector.ResultCallback<List<JsonBillingProduct2>> {

    final Set skus;
    final FacebookBilling billing;

    SkuListCallback(FacebookBilling billing, Set skus) {
        this.billing = billing;
        this.skus = skus;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        billing.onProductsLoadFailed(error);
    }

    @Override
    public void onSuccess(@NonNull List<JsonBillingProduct2> products) {
        Set<String> skusLoaded = new HashSet<>();
        for (JsonBillingProduct2 product : products) {
            skusLoaded.add(product.getSku());
        }

        // Example: with a, b and c requested and a and c loaded, the result is [b]. Each element
        // of the raw set is cast to MRGSPair, and only its first value, the SKU, is compared.
        List<String> skusFailed = new LinkedList<>();
        for (Object object : skus) {
            MRGSPair<String, String> pair = (MRGSPair<String, String>) object;
            if (!skusLoaded.contains(pair.first)) {
                skusFailed.add(pair.first);
            }
        }
        billing.onProductsLoaded(products, skusFailed);
    }
}
