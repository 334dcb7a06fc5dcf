// Stand-in for ONE store's PurchaseClient: without ONE store the service is unavailable; with it, the store lists the products it is given and answers unpaid unless a test sets otherwise.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseClient {
    /** The package of the ONE store app; the service is there only when it is installed. */
    public static final String ONE_STORE_PACKAGE = "com.skt.skaf.OA00018282";
    /** RESULT_SERVICE_UNAVAILABLE */
    private static final int SERVICE_UNAVAILABLE = 2;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;

    // The store: its catalogue (product JSON by id), the account's owned purchases by order id, what it was asked.
    private static final Map<String, ProductDetail> catalog = new LinkedHashMap<>();
    private static final Map<String, PurchaseData> owned = new LinkedHashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static boolean nextPurchasePaid;

    /** Tests only: a product the store lists ("inapp" or "subscription" in its JSON type). */
    public static synchronized void addProduct(ProductDetail product) {
        catalog.put(product.getProductId(), product);
    }

    /** Tests only: the next purchase flow is paid; without it the user cancels. One flow only. */
    public static synchronized void setNextPurchasePaid() {
        nextPurchasePaid = true;
    }

    /** Tests only: an empty store and account. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        requests.clear();
        nextPurchasePaid = false;
    }

    /** What the clients were asked, in order. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private PurchaseClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Never calls onServiceDisconnected later, unlike ONE store, which calls it when its service
     * connection drops.
     */
    public void startConnection(PurchaseClientStateListener stateListener) {
        record("startConnection");
        ready = installed();
        post(() -> stateListener.onSetupFinished(ready ? ok() : unavailable()));
    }

    public void endConnection() {
        record("endConnection");
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        record("getStoreInfo");
        // Answers a fixed store code rather than the one the ONE store service reports.
        post(() -> storeInfoListener.onStoreInfoResponse(ready ? ok() : unavailable(), ready ? "MKT_ONE" : null));
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        // Ignores the activity and shows no payment screen: the outcome comes only from the
        // catalogue and setNextPurchasePaid, unlike ONE store, where the user decides in its own
        // purchase screen.
        record("purchase:" + params.getProductId());
        if (!ready) {
            notifyUpdated(unavailable(), null);
            return unavailable();
        }
        final IapResult result;
        final List<PurchaseData> purchases = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            ProductDetail product = catalog.get(params.getProductId());
            boolean paid = nextPurchasePaid;
            nextPurchasePaid = false;
            if (product == null) {
                result = new IapResult(ITEM_UNAVAILABLE, "Item is not available");
            } else if (!paid) {
                result = new IapResult(USER_CANCELED, "User canceled");
            } else {
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", "ONE." + UUID.randomUUID())
                            .put("productId", product.getProductId())
                            .put("type", product.getType())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("quantity", params.getQuantity())
                            .put("developerPayload", params.getDeveloperPayload())
                            .put("acknowledgeState", 0);
                    // The signature is only a hash of the JSON, not one signed by the store,
                    // unlike ONE store's signed purchase data.
                    PurchaseData purchase = new PurchaseData(json.toString(), Integer.toHexString(json.toString().hashCode()));
                    owned.put(purchase.getOrderId(), purchase);
                    purchases.add(purchase);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                result = ok();
            }
        }
        notifyUpdated(result, purchases.isEmpty() ? null : purchases);
        return ok();
    }

    public void launchManageSubscription(Activity activity, PurchaseData purchaseData) {
        // Only records the call and opens nothing, unlike ONE store, which shows its subscription
        // management screen.
        record("manageSubscription");
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        record("updateOrInstall");
        // Only reports whether ONE store is installed, unlike ONE store, which runs its install or
        // update flow here.
        post(() -> resultListener.onResponse(installed() ? ok() : unavailable()));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        record("queryProductDetails:" + params.getProductIdList());
        if (!ready) {
            post(() -> detailsListener.onProductDetailsResponse(unavailable(), null));
            return;
        }
        List<ProductDetail> found = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (String id : params.getProductIdList()) {
                ProductDetail product = catalog.get(id);
                if (product != null && ("all".equals(params.getProductType()) || product.getType().equals(params.getProductType()))) {
                    found.add(product);
                }
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(ok(), found));
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        record("queryPurchases:" + productType);
        if (!ready) {
            post(() -> purchasesListener.onPurchasesResponse(unavailable(), null));
            return;
        }
        List<PurchaseData> found = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (PurchaseData purchase : owned.values()) {
                ProductDetail product = catalog.get(purchase.getProductId());
                if (product != null && product.getType().equals(productType)) {
                    found.add(purchase);
                }
            }
        }
        post(() -> purchasesListener.onPurchasesResponse(ok(), found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        record("consume:" + params.getPurchaseData().getOrderId());
        final IapResult result;
        synchronized (PurchaseClient.class) {
            result = !ready ? unavailable()
                    : owned.remove(params.getPurchaseData().getOrderId()) != null ? ok() : new IapResult(ITEM_UNAVAILABLE, "Item is not owned");
        }
        post(() -> consumeListener.onConsumeResponse(result, params.getPurchaseData()));
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        record("acknowledge:" + params.getPurchaseData().getOrderId());
        IapResult result = unavailable();
        PurchaseData acknowledged = params.getPurchaseData();
        synchronized (PurchaseClient.class) {
            PurchaseData purchase = owned.get(params.getPurchaseData().getOrderId());
            if (ready && purchase == null) {
                result = new IapResult(ITEM_UNAVAILABLE, "Item is not owned");
            } else if (ready) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledgeState", 1);
                    acknowledged = new PurchaseData(json.toString(), purchase.getSignature());
                    owned.put(acknowledged.getOrderId(), acknowledged);
                    result = ok();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        final IapResult answer = result;
        final PurchaseData data = acknowledged;
        post(() -> acknowledgeListener.onAcknowledgeResponse(answer, data));
    }

    private void notifyUpdated(IapResult result, List<PurchaseData> purchases) {
        if (listener != null) {
            post(() -> listener.onPurchasesUpdated(result, purchases));
        }
    }

    private boolean installed() {
        try {
            context.getPackageManager().getPackageInfo(ONE_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static synchronized void record(String request) {
        requests.add(request);
    }

    private static IapResult ok() {
        return new IapResult(0, "");
    }

    private static IapResult unavailable() {
        return new IapResult(SERVICE_UNAVAILABLE, "ONE store service is unavailable");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(context, listener);
        }
    }
}
