// Stand-in for the Facebook cloud-gaming InAppPurchaseLibrary: a store without payment that answers unpaid.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseLibrary {
    /** The error code the cloud returns when the user closes the payment dialog. */
    public static final int USER_CANCELED = 2581004;

    private static final JSONArray catalog = new JSONArray();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static final List<String> requests = new ArrayList<>();
    private static boolean paid;

    /** Products the store lists from getCatalog (a test's own call). */
    public static synchronized void setCatalog(JSONArray products) {
        for (int i = catalog.length() - 1; i >= 0; i--) {
            catalog.remove(i);
        }
        for (int i = 0; i < products.length(); i++) {
            catalog.put(products.opt(i));
        }
    }

    /** Whether the next purchases are paid; only a test sets it. */
    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** What the library was asked, in order ("purchase:sku", "consume:token", ...). */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * Answers success at once; the SDK waits for the cloud daemon.
     */
    public static void onReady(Context context, DaemonRequest.Callback callback) {
        record("onReady");
        answer(callback, new GraphResponse(new JSONObject(), null, null));
    }

    public static void getCatalog(Context context, DaemonRequest.Callback callback) {
        record("getCatalog");
        JSONArray copy;
        synchronized (InAppPurchaseLibrary.class) {
            copy = new JSONArray();
            for (int i = 0; i < catalog.length(); i++) {
                copy.put(catalog.opt(i));
            }
        }
        answer(callback, new GraphResponse(null, copy, null));
    }

    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        record("getPurchases");
        JSONArray owned = new JSONArray();
        synchronized (InAppPurchaseLibrary.class) {
            for (JSONObject purchase : purchases) {
                if (!purchase.optBoolean("isConsumed")) {
                    owned.put(purchase);
                }
            }
        }
        answer(callback, new GraphResponse(null, owned, null));
    }

    /**
     * No payment dialog is shown: the answer depends only on setCatalog and setPaid, so an unknown
     * product gets error 1, an unpaid purchase gets USER_CANCELED, and a paid one is recorded and
     * returned at once.
     */
    public static void purchase(Context context, String productId, String developerPayload, DaemonRequest.Callback callback) {
        record("purchase:" + productId);
        JSONObject product = findProduct(productId);
        if (product == null) {
            answer(callback, new GraphResponse(null, null, new FacebookRequestError(1, "Unknown product: " + productId)));
            return;
        }
        boolean isPaid;
        synchronized (InAppPurchaseLibrary.class) {
            isPaid = paid;
        }
        if (!isPaid) {
            answer(callback, new GraphResponse(null, null, new FacebookRequestError(USER_CANCELED, "User canceled the payment")));
            return;
        }
        // The signedRequest here is a plain string with no signature, unlike the SDK's, which a
        // server can verify.
        try {
            String paymentId = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject()
                .put("productID", productId)
                .put("paymentID", paymentId)
                .put("purchaseTime", System.currentTimeMillis() / 1000)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("signedRequest", "stub." + paymentId)
                .put("developerPayload", developerPayload != null ? developerPayload : "")
                .put("isConsumed", false)
                .put("purchasePrice", new JSONObject()
                    .put("amount", product.optString("price"))
                    .put("currency", product.optString("priceCurrencyCode")));
            synchronized (InAppPurchaseLibrary.class) {
                purchases.add(purchase);
            }
            answer(callback, new GraphResponse(new JSONObject(purchase.toString()), null, null));
        } catch (JSONException e) {
            answer(callback, new GraphResponse(null, null, new FacebookRequestError(1, e.getMessage())));
        }
    }

    public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
        record("consume:" + purchaseToken);
        synchronized (InAppPurchaseLibrary.class) {
            for (JSONObject purchase : purchases) {
                if (purchase.optString("purchaseToken").equals(purchaseToken) && !purchase.optBoolean("isConsumed")) {
                    try {
                        purchase.put("isConsumed", true);
                    } catch (JSONException ignored) {
                    }
                    answer(callback, new GraphResponse(new JSONObject(), null, null));
                    return;
                }
            }
        }
        answer(callback, new GraphResponse(null, null, new FacebookRequestError(1, "Unknown purchase token")));
    }

    private static synchronized JSONObject findProduct(String productId) {
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject product = catalog.optJSONObject(i);
            if (product != null && product.optString("productID").equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static synchronized void record(String request) {
        requests.add(request);
    }

    private static void answer(DaemonRequest.Callback callback, GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
