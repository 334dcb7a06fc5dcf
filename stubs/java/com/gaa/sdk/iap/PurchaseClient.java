// Stand-in for ONE store's PurchaseClient on a device without ONE store: the service is unavailable, so nothing is ever paid.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {
    /** RESULT_SERVICE_UNAVAILABLE */
    private static final int SERVICE_UNAVAILABLE = 2;

    private final PurchasesUpdatedListener listener;
    private final List<String> requests = new ArrayList<>();

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** What the client was asked, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        record("startConnection");
        post(() -> stateListener.onSetupFinished(unavailable()));
    }

    public void endConnection() {
        record("endConnection");
    }

    public boolean isReady() {
        return false;
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        record("getStoreInfo");
        post(() -> storeInfoListener.onStoreInfoResponse(unavailable(), null));
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        record("purchase:" + params.getProductId());
        if (listener != null) {
            post(() -> listener.onPurchasesUpdated(unavailable(), null));
        }
        return unavailable();
    }

    public void launchManageSubscription(Activity activity, PurchaseData purchaseData) {
        record("manageSubscription");
    }

    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        record("updateOrInstall");
        post(() -> resultListener.onResponse(unavailable()));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        record("queryProductDetails:" + params.getProductIdList());
        post(() -> detailsListener.onProductDetailsResponse(unavailable(), null));
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        record("queryPurchases:" + productType);
        post(() -> purchasesListener.onPurchasesResponse(unavailable(), null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        record("consume");
        post(() -> consumeListener.onConsumeResponse(unavailable(), params.getPurchaseData()));
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        record("acknowledge");
        post(() -> acknowledgeListener.onAcknowledgeResponse(unavailable(), params.getPurchaseData()));
    }

    private synchronized void record(String request) {
        requests.add(request);
    }

    private static IapResult unavailable() {
        return new IapResult(SERVICE_UNAVAILABLE, "ONE store service is unavailable");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }
}
