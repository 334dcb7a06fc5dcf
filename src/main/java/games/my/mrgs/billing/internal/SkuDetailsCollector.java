/*
 * Loads the Facebook catalog on each collect call. Each catalog item whose productID was requested
 * becomes a JsonBillingProduct2 that carries the requested type. The constructor indexes the
 * requested pairs by SKU, and collect stores the result callback before fetching. The asynchronous
 * catalog response goes either to onFailed with the Graph error or to onSuccess with the parsed
 * list.
 */
package games.my.mrgs.billing.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class SkuDetailsCollector implements Collector<List<JsonBillingProduct2>> {

    private final Context context;
    /**
     * Maps each SKU to its product type, taken from the requested pairs. It decides whether a
     * catalog item is kept and which type it gets. When two pairs share one SKU, the pair iterated
     * last wins.
     */
    private final Map<String, String> productTypes = new TreeMap<>();
    /**
     * Parsed products accumulate here, and this same list is handed to the callback.
     */
    private final List<JsonBillingProduct2> products;

    private Collector.ResultCallback<List<JsonBillingProduct2>> callback;

    public SkuDetailsCollector(@NonNull Context context, @NonNull Set<? extends MRGSPair<String, String>> products) {
        this.context = context;
        this.products = new ArrayList<>(products.size());

        for (MRGSPair<String, String> product : products) {
            productTypes.put(product.first, product.second);
        }
    }

    private void onCatalogLoaded(@Nullable JSONArray jsonArray) {
        if (jsonArray != null) {
            parseProducts(jsonArray);
        }
        callback.onSuccess(products);
    }

    void fetchCatalog() {
        InAppPurchaseLibrary.getCatalog(context, this::onCatalogResponse);
    }

    @Override
    public void collect(@NonNull Collector.ResultCallback<List<JsonBillingProduct2>> callback) {
        // The callback must be stored before fetching, because the response handlers read it.
        this.callback = callback;
        fetchCatalog();
    }

    private void onCatalogResponse(GraphResponse response) {
        if (response.getError() != null) {
            onCatalogError(response.getError());
        } else {
            // A missing array counts as a success with an empty list, not as a failure.
            onCatalogLoaded(response.getJSONArray());
        }
    }

    private void parseProducts(@NonNull JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                // Each item is parsed on its own, and any throwable skips only that item. Example:
                // with {a→t1} requested and catalog items a, b and one without productID, the list
                // holds only a.
                JSONObject catalogItem = jsonArray.getJSONObject(i);
                String productId = catalogItem.optString("productID");
                if (MRGSStringUtils.isEmpty(productId)) {
                    throw new IllegalStateException("Product id cannot be null or empty.");
                }

                String type = productTypes.get(productId);
                if (MRGSStringUtils.isEmpty(type)) {
                    throw new IllegalStateException("Product type cannot be null or empty.");
                }

                JsonBillingProduct2 skuDetails = new JsonBillingProduct2(catalogItem, type);
                products.add(skuDetails);
            } catch (Throwable throwable) {
                MRGSLog.d("MRGSBillingCollector error parse skuDetails: " + throwable);
            }
        }
    }

    private void onCatalogError(FacebookRequestError code) {
        MRGSLog.d("MRGSBillingCollector error loading skuDetails. Response message: " + code);
        callback.onFailed(MRGSBillingError.facebook(code.getErrorCode(), code.getErrorMessage()));
    }
}
