/*
 * Receives the catalog result for one products request. On failure it forwards the error to the
 * delegate path. On success it stores every returned product in the billing's map and reports them
 * together with the requested SKUs that are missing.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.JsonBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class ProductsCallback implements Collector.ResultCallback<List<JsonBillingProduct>> {

    final FacebookCloudBilling billing;
    final MRGSBillingEntities.MRGSBankProductsRequest request;

    ProductsCallback(FacebookCloudBilling billing, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.billing = billing;
        this.request = request;
    }

    @Override
    public void onFailed(@NonNull MRGSError error) {
        billing.notifyProductsError(BankProductsResponse.newInstance(error));
    }

    @Override
    public void onSuccess(@NonNull List<JsonBillingProduct> products) {
        for (JsonBillingProduct product : products) {
            billing.addLoadedProduct(product);
        }
        List<String> invalidProducts = new LinkedList<>();
        Set<String> foundProductSkus = new HashSet<>();

        for (JsonBillingProduct product : products) {
            foundProductSkus.add(product.getSku());
        }

        for (MRGSPair<String, String> item : request.getItems()) {
            if (!foundProductSkus.contains(item.first)) {
                invalidProducts.add(item.first);
            }
        }

        BankProductsResponse response = BankProductsResponse.newInstance(products, invalidProducts);
        billing.notifyProductsResponse(response);
    }
}
