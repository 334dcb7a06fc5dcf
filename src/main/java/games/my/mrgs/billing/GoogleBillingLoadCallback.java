/*
 * Receives the outcome of a product load, puts every returned product into the billing's cache and
 * tells the delegate which requested SKUs came back and which did not; a load error is forwarded
 * as a products error.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

class GoogleBillingLoadCallback implements GoogleBilling.SkuDetailsLoader.LoadCallback {

    final GoogleBilling billing;
    final MRGSBankProductsRequest request;

    GoogleBillingLoadCallback(GoogleBilling billing, MRGSBankProductsRequest request) {
        this.billing = billing;
        this.request = request;
    }

    @Override
    public void onProductsLoaded(List<SamsungProductDetails> items) {

        // Products are cached before the notification, so an auto-restore triggered by the
        // response finds them.
        for (SamsungProductDetails item : items) {
            billing.addProduct(item);
        }

        LinkedList<String> errors = new LinkedList<>();
        // check for items in request, that have not been loaded from google
        HashSet<String> loadedSkus = new HashSet<>();
        for (SamsungProductDetails tempProduct : items) {
            loadedSkus.add(tempProduct.getSku());
        }
        // Requested SKUs missing from the loaded list are reported as errors; requesting a and b
        // but getting only a lists b.
        for (MRGSPair<String, String> requestData : request.getItems()) {
            if (!loadedSkus.contains(requestData.first)) {
                errors.add(requestData.first);
            }
        }

        MRGSBankProductsResponse response = BankProductsResponse.newInstance(items, errors);

        billing.notifyProductsResponse(response);
    }

    @Override
    public void onError(MRGSError e) {
        MRGSBankProductsResponse response = BankProductsResponse.newInstance(e);
        billing.notifyProductsError(response);
    }
}
