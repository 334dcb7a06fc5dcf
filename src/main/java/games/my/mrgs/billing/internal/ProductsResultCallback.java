/*
 * Turns the result of a product-details collection into calls on GooglePlayBilling. A failure is
 * passed straight through. A success is reported together with the ids that were requested but
 * came back without details, where each requested pair holds the product id as its first value.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class ProductsResultCallback implements Collector.ResultCallback<List<GoogleBillingProduct>> {

    final GooglePlayBilling billing;
    final Set requestedProducts;

    ProductsResultCallback(GooglePlayBilling billing, Set requestedProducts) {
        this.billing = billing;
        this.requestedProducts = requestedProducts;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        billing.onProductsLoadFailed(error);
    }

    @Override
    public void onSuccess(@NonNull List<GoogleBillingProduct> value) {
        final Set alreadyLoaded = new HashSet();
        for (GoogleBillingProduct billingProduct : value) {
            alreadyLoaded.add(billingProduct.getSku());
        }

        // collect the requested ids that were not returned
        final List<String> missedProducts = new LinkedList<>();
        // Exits only when the iterator is exhausted, calling onProductsLoaded once. The inner loop
        // skips loaded ids, so requesting a and b with only a loaded reports b as missed.
        for (Iterator missingProduct = ((Set<MRGSPair>) requestedProducts).iterator(); ; ) {
            MRGSPair pair;
            while (true) {
                if (!missingProduct.hasNext()) {
                    billing.onProductsLoaded(value, missedProducts);
                    return;
                }
                pair = (MRGSPair) missingProduct.next();
                if (!alreadyLoaded.contains(pair.first)) {
                    break;
                }
            }
            missedProducts.add((String) pair.first);
        }

    }
}
