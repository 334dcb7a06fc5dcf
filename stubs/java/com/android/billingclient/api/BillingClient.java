// Stand-in for Play Billing's BillingClient: Play Billing that connects, lists the products it is given and answers unpaid unless a test sets otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the purchase flow's outcome, every listener here is called on the calling thread
 * before the method returns, whereas Play Billing answers asynchronously. Catalogue and account
 * are static, so all clients share one store until reset.
 */
public class BillingClient {

    private static final Map<String, List<PurchaseHistoryRecord>> testHistory = new HashMap<>();
    private static BillingConfig testConfig;

    /** Tests only: the purchase history that the next queries of this product type get. */
    public static void setPurchaseHistory(String productType, List<PurchaseHistoryRecord> records) {
        testHistory.put(productType, records);
    }

    /** Tests only: the billing config that the next requests get. */
    public static void setBillingConfig(BillingConfig config) {
        testConfig = config;
    }

    // The store: its catalogue (product JSON by id), the account's owned purchases, what it was asked.
    private static final Map<String, JSONObject> catalog = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Map<String, String> ownedTypes = new HashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    /** Tests only: a product the store lists (type "inapp" or "subs"). */
    public static synchronized void addProduct(String productId, String productType, String title,
                                               String formattedPrice, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject price = new JSONObject()
                    .put("formattedPrice", formattedPrice)
                    .put("priceAmountMicros", priceAmountMicros)
                    .put("priceCurrencyCode", currencyCode);
            JSONObject product = new JSONObject()
                    .put("productId", productId)
                    .put("type", productType)
                    .put("title", title)
                    .put("name", title)
                    .put("description", title);
            if (ProductType.SUBS.equals(productType)) {
                price.put("billingPeriod", "P1M").put("billingCycleCount", 0).put("recurrenceMode", 1);
                product.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                        .put("basePlanId", "base")
                        .put("offerIdToken", "offer-" + productId)
                        .put("pricingPhases", new JSONArray().put(price))));
            } else {
                product.put("oneTimePurchaseOfferDetails", price);
            }
            catalog.put(productId, product);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Tests only: how the next purchase flow ends: Purchase.PurchaseState.PURCHASED (paid) or PENDING;
     * without it the user cancels. It applies to one flow.
     */
    public static synchronized void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** What the store was asked, in order ("launchBillingFlow:sku", "consume:token", ...). */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Tests only: an empty store and account. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        ownedTypes.clear();
        requests.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        testHistory.clear();
        testConfig = null;
    }

    private static synchronized void record(String request) {
        requests.add(request);
    }

    private final Context context;
    private final boolean pendingPurchasesEnabled;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private volatile boolean ready;

    private BillingClient(Builder builder) {
        context = builder.context;
        pendingPurchasesEnabled = builder.pendingPurchasesEnabled;
        purchasesUpdatedListener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds at once and calls back before returning. Play Billing first binds to the
     * Play Store service and can report a failure or a later disconnection, which never happens
     * here.
     */
    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers only from setPurchaseHistory for this product type and is not recorded in
     * getRequests; purchases made through launchBillingFlow never appear in it, unlike Play's
     * history.
     */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"), null);
            return;
        }
        List<PurchaseHistoryRecord> records = testHistory.get(params.productType);
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""),
                records == null ? new ArrayList<PurchaseHistoryRecord>() : new ArrayList<>(records));
    }

    /**
     * Without setBillingConfig this always answers FEATURE_NOT_SUPPORTED, whatever the device.
     */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        if (!ready) {
            listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"), null);
        } else if (testConfig == null) {
            listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "No billing config on this device"), null);
        } else {
            listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.OK, ""), testConfig);
        }
    }

    /**
     * The activity is ignored and no purchase screen appears. Only the first product in the params
     * counts, and the outcome is whatever setNextPurchaseState set, otherwise USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
        }
        List<String[]> products = params.getProducts();
        String productId = products.get(0)[0];
        String productType = products.get(0)[1];
        final int state;
        synchronized (BillingClient.class) {
            requests.add("launchBillingFlow:" + productId);
            if (!catalog.containsKey(productId)) {
                return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
            }
            state = nextPurchaseState;
            nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        }
        if (state != Purchase.PurchaseState.PURCHASED && state != Purchase.PurchaseState.PENDING) {
            deliver(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            return new BillingResult(BillingResponseCode.OK, "");
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state == Purchase.PurchaseState.PURCHASED ? 0 : 4)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (params.getObfuscatedAccountId() != null) {
                json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
            }
            if (params.getObfuscatedProfileId() != null) {
                json.put("obfuscatedProfileId", params.getObfuscatedProfileId());
            }
            // The purchase has an empty signature, whereas Play signs each purchase's JSON with
            // the app's key.
            Purchase purchase = new Purchase(json.toString(), "");
            synchronized (BillingClient.class) {
                BillingFlowParams.SubscriptionUpdateParams update = params.getSubscriptionUpdateParams();
                if (update != null) {
                    removeOwned(update.getOldPurchaseToken());
                }
                // An in-app product that is already owned and not consumed can be bought again and
                // is then owned twice, whereas Play refuses with ITEM_ALREADY_OWNED.
                owned.add(purchase);
                ownedTypes.put(purchase.getPurchaseToken(), productType);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            deliver(new BillingResult(BillingResponseCode.OK, ""), purchases);
            return new BillingResult(BillingResponseCode.OK, "");
        } catch (JSONException e) {
            return new BillingResult(BillingResponseCode.ERROR, e.getMessage());
        }
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        record("queryPurchases:" + productType);
        if (!ready) {
            listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"), new ArrayList<Purchase>());
            return;
        }
        List<Purchase> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (productType.equals(ownedTypes.get(purchase.getPurchaseToken()))) {
                    result.add(purchase);
                }
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), result);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.getProductType(), listener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        record("consume:" + params.getPurchaseToken());
        if (!ready) {
            listener.onConsumeResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"), params.getPurchaseToken());
            return;
        }
        boolean removed;
        synchronized (BillingClient.class) {
            removed = removeOwned(params.getPurchaseToken());
        }
        listener.onConsumeResponse(removed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        record("acknowledge:" + params.getPurchaseToken());
        if (!ready) {
            listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"));
            return;
        }
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        synchronized (BillingClient.class) {
            for (int i = 0; i < owned.size(); i++) {
                Purchase purchase = owned.get(i);
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                        owned.set(i, new Purchase(json.toString(), purchase.getSignature()));
                        result = new BillingResult(BillingResponseCode.OK, "");
                    } catch (JSONException e) {
                        result = new BillingResult(BillingResponseCode.ERROR, e.getMessage());
                    }
                    break;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        record("querySkuDetails:" + params.getSkusList());
        if (!ready) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"), null);
            return;
        }
        List<SkuDetails> result = new ArrayList<>();
        try {
            for (JSONObject product : listed(params.getSkusList(), params.getSkuType())) {
                JSONObject price = product.has("oneTimePurchaseOfferDetails")
                        ? product.getJSONObject("oneTimePurchaseOfferDetails")
                        : product.getJSONArray("subscriptionOfferDetails").getJSONObject(0).getJSONArray("pricingPhases").getJSONObject(0);
                result.add(new SkuDetails(new JSONObject()
                        .put("productId", product.getString("productId"))
                        .put("type", product.getString("type"))
                        .put("title", product.optString("title"))
                        .put("description", product.optString("description"))
                        .put("price", price.optString("formattedPrice"))
                        .put("price_amount_micros", price.optLong("priceAmountMicros"))
                        .put("price_currency_code", price.optString("priceCurrencyCode"))
                        .toString()));
            }
        } catch (JSONException e) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), null);
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), result);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<String> ids = new ArrayList<>();
        String productType = null;
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ids.add(product.getProductId());
            productType = product.getProductType();
        }
        record("queryProductDetails:" + ids);
        if (!ready) {
            listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"), new ArrayList<ProductDetails>());
            return;
        }
        List<ProductDetails> result = new ArrayList<>();
        try {
            for (JSONObject product : listed(ids, productType)) {
                result.add(new ProductDetails(product.toString()));
            }
        } catch (JSONException e) {
            listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), new ArrayList<ProductDetails>());
            return;
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), result);
    }

    /** The catalogue entries among the ids that have the given type; other ids are left out. */
    private static synchronized List<JSONObject> listed(List<String> ids, String productType) {
        List<JSONObject> result = new ArrayList<>();
        for (String id : ids) {
            JSONObject product = catalog.get(id);
            if (product != null && product.optString("type").equals(productType)) {
                result.add(product);
            }
        }
        return result;
    }

    private static boolean removeOwned(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                owned.remove(i);
                ownedTypes.remove(purchaseToken);
                return true;
            }
        }
        return false;
    }

    /** The purchase flow's outcome reaches the listener later, on the main thread. */
    private void deliver(BillingResult result, List<Purchase> purchases) {
        new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchasesEnabled = params.isEnabledForOneTimeProducts();
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(this);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
