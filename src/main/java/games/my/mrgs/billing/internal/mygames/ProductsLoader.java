/*
 * Posts a product query to the web shop's products endpoint and turns the reply into one
 * ProductsListener call. The request body is {"productIds": [...], "developerPayload": ...}, and
 * the payload is left out when it is null. Every outcome reaches the listener: a body that can't
 * be built, a transport failure, an unsuccessful status, unparsable JSON, or success. Errors use
 * code 6 with a null title and null products, and success uses code 0.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.ProductQuery;
import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the web-shop products of a query from the server; the answer is
 * {"response": {"title": ..., "products": [product details...]}}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class ProductsLoader {

    private final RestClient client;
    private final MRGSHost host;

    ProductsLoader(@NonNull RestClient client, @NonNull MRGSHost host) {
        this.client = client;
        this.host = host;
    }

    void loadProducts(@NonNull ProductQuery query, @NonNull ProductsListener listener) {
        final HttpRequest request;
        // Building the body can throw JSONException; in that case the listener is told right away,
        // on the calling thread, and no call is made.
        try {
            JSONObject body = new JSONObject();
            // For example, skus [a, b] become "productIds": ["a", "b"].
            body.put("productIds", new JSONArray(query.getSkus()));
            if (query.getDeveloperPayload() != null) {
                body.put("developerPayload", query.getDeveloperPayload());
            }
            request = new HttpRequest.Builder()
                .url(host.mygamesProducts(query.getAppId()))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .build();
        } catch (JSONException e) {
            listener.onProductsLoaded(error("Couldn't build products request: " + e.getMessage()), null, null);
            return;
        }
        // enqueue returns at once, and the listener is called later from one of the two callback
        // methods.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                handleResponse(response, listener);
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.d("ProductsLoader#loadProducts failed: " + e);
                listener.onProductsLoaded(error("Couldn't load products: " + e.getMessage()), null, null);
            }
        });
    }

    private static void handleResponse(@NonNull HttpResponse response, @NonNull ProductsListener listener) {
        // An unsuccessful status gives code 6 with a message such as "[500] Internal Server
        // Error".
        if (!response.isSuccessful()) {
            listener.onProductsLoaded(error("[" + response.code() + "] " + response.message()), null, null);
            return;
        }
        try {
            // A body without a "response" object throws JSONException, which the outer catch turns
            // into a code 6 error.
            JSONObject json = new JSONObject(response.body()).getJSONObject("response");
            // has is checked first so that a missing title stays null instead of becoming
            // optString's empty string.
            String title = json.has("title") ? json.optString("title") : null;
            JSONArray items = json.optJSONArray("products");
            List<ProductDetails2> products = new ArrayList<>();
            // A missing or non-array products field gives an empty list with code 0, not an error.
            for (int i = 0; items != null && i < items.length(); i++) {
                try {
                    // Each item is rebuilt from its JSON text, and an IllegalArgumentException
                    // drops just that item. A non-object entry instead throws JSONException, which
                    // fails the whole load.
                    products.add(new ProductDetails2(items.getJSONObject(i).toString()));
                } catch (IllegalArgumentException e) {
                    // A product without an id can't be bought, so it is left out.
                    MRGSLog.d("ProductsLoader: skip product " + items.opt(i) + ", cause: " + e.getMessage());
                }
            }
            // Success even when every product was skipped; for example, three items without ids
            // give code 0 and an empty list.
            BillingResult2 ok = BillingResult2.newBuilder().setResponseCode(0).setMessage("OK").build();
            listener.onProductsLoaded(ok, title, products);
        } catch (JSONException | NullPointerException e) {
            listener.onProductsLoaded(error("Couldn't parse products: " + e.getMessage()), null, null);
        }
    }

    @NonNull
    private static BillingResult2 error(@Nullable String message) {
        return BillingResult2.newBuilder()
            .setResponseCode(6)
            .setMessage(message != null ? message : "An internal error occurred.")
            .build();
    }
}
